/*
 * Tests an NVMe disk whose namespace is an image file named by the ds.nvme property. Setup finds
 * the only NVMe controller and identifies its master device. It then builds the disk through the
 * helper and registers it as the channel's master. The tests check the identify data, sector
 * writes and reads against the image bytes, the SMART counters, read-verify over a grown image and
 * the device lookup per PCI slot. Teardown closes the disk's handle and clears the property.
 */
package drives.nvme

import Communication.BinaryDataFormatter
import DalmeTix.ATADiskHelper
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.ATAIdentifyStatus
import DalmeTix.Enums.IOMode
import DalmeTix.System.DeviceRecognizer
import Common.Enums.ATAResult
import Common.Enums.DiskResult
import nvme.NvmeIOCommandType
import nvme.NvmeIoCommand
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random

class NvmeDiskTest {
    @TempDir
    lateinit var folder: Path
    private lateinit var image: Path
    private lateinit var channel: NvmeChannel
    private lateinit var disk: NvmeDisk

    // the extension card of the stand-in folder, its namespace a 2 MiB image; the disk made as DrivesMediator makes it
    @BeforeEach
    fun PlugInCard() {
        // 4096 zeroed sectors of 512 bytes, which later gives a sector count of 4096.
        image = Files.write(folder.resolve("nvme.img"), ByteArray(4096 * 512))
        System.setProperty("ds.nvme", image.toString())
        // single() fails unless exactly one NVMe controller is found.
        channel = DeviceRecognizer().Find().filterIsInstance<NvmeController>().single().Channel()
        val status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 5000)
        assertEquals(ATAIdentifyStatus.idsDiskDetected, status.Status())
        // The cast fails if the helper builds any other disk type for the identify status.
        disk = ATADiskHelper.CreateDetectedDisk(channel, ATADeviceLocation.dlMaster, channel.MasterDevice(), status) as NvmeDisk
        channel.SetMasterDevice(disk)
        assertTrue(status.ModelSerialFirmwareEquals(disk))
    }

    @AfterEach
    fun TakeOutCard() {
        disk.Close(disk.DeviceHandle())
        System.clearProperty("ds.nvme")
    }

    @Test
    fun IdentifyGivesModelSerialSizeAndUnsignedVendorId() {
        assertEquals("Image NVMe 2 MB", disk.Model())
        assertTrue(disk.SerialNumber().matches(Regex("IMG[0-9A-F]{17}")))
        assertEquals(4096L, disk.SectorCount())
        assertEquals(512, disk.SectorSize())
        // 0x8086 is above the signed 16-bit range, so it comes back as 0x8086 only if the ID is
        // read as unsigned.
        assertEquals(0x8086L, channel.VendorId())
    }

    @Test
    fun SectorsGoToTheImageInCommandsOfAtMostMdtsAndTheSmartLogCountsThem() {
        // A fixed seed keeps the data the same on every run; sectors 100 to 699 map to image bytes
        // 51200 to 358400.
        val data = Random(7).nextBytes(600 * 512)
        assertEquals(DiskResult.Ok, disk.WriteSectors(data, 100, 600).DiskResult())
        assertArrayEquals(data, Files.readAllBytes(image).copyOfRange(100 * 512, 700 * 512))
        val read = disk.ReadSectors(100, 600, IOMode.DMA, 5000)
        assertEquals(DiskResult.Ok, read.DiskResult())
        assertArrayEquals(data, ByteArray(600 * 512).also { read.Buffer().get(it) })

        // critical warning, temperature, spare, threshold, used, data units read and written, read and write commands
        val smart = ByteBuffer.allocate(512)
        // Data units count thousands of 512-byte units, rounded up, so 600 sectors give 1 each
        // way. Three commands each way show that the 600 sectors were split.
        BinaryDataFormatter().Write(smart, disk.ReadSmart())
        val fields = BinaryDataFormatter().Read(smart.flip()) as Array<*>
        assertEquals(listOf<Any>(0.toByte(), 313.toShort(), 100.toByte(), 10.toByte(), 0.toByte(), 1L, 1L, 3L, 3L), fields.take(9))
    }

    @Test
    fun ReadVerifyOfMoreThanTheBufferReadsItAllAndACopiedCommandKeepsItsSectorSize() {
        // Growing the image to 16 MiB gives 32768 sectors, so the 8192-sector verify stays in
        // range.
        RandomAccessFile(image.toFile(), "rw").use { it.setLength(16L shl 20) }
        assertEquals(ATAResult.ataOk, disk.ReadVerify(0, 8192, 5000)!!.Result())
        // The copy for 8 sectors keeps SectorSize 512, so its transfer size is 8 × 512 = 4096.
        assertEquals(8 * 512, NvmeIoCommand(NvmeIOCommandType.Read, 0, 256, SectorSize = 512).Copy(100, 8, 8 * 512, 0).TransferSize)
    }

    // a second card in slot 02:00.0 of a copy of the stand-in folder: each controller opens the device of its own slot
    @Test
    fun EachCardsControllerTakesTheDeviceOfItsSlot() {
        // The current root is kept so the finally block can restore it for later tests.
        val root = System.getProperty("ds.nvme.root")
        val copy = folder.resolve("root").also { File(root).copyRecursively(it.toFile()) }
        // Two parents up from nvme1 is the slot directory 0000:02:00.0.
        val slot = Files.createDirectories(copy.resolve("sys/bus/pci/devices/0000:02:00.0/nvme/nvme1")).parent.parent
        Files.createDirectories(copy.resolve("sys/class/nvme/nvme1"))
        for (name in listOf("class", "resource"))
            // The new slot gets the same class and resource files as slot 01:00.0, so it is found
            // as a controller of the same kind.
            Files.copy(copy.resolve("sys/bus/pci/devices/0000:01:00.0/$name"), slot.resolve(name))
        for (path in listOf("$slot/nvme/nvme1/nvme1n1", "$copy/sys/class/nvme/nvme1/nvme1n1", "$copy/dev/nvme1", "$copy/dev/nvme1n1"))
            Files.createFile(Path.of(path))
        System.setProperty("ds.nvme.root", copy.toString())
        try {
            // Maps each controller's slot to its device path, or to null when it finds no device.
            val devices = NvmeController.FindControllers().associate { it.BusSlot to it.FindDevice()?.devicePath }
            assertEquals(mapOf("01:00.0" to "$copy/dev/nvme0n1", "02:00.0" to "$copy/dev/nvme1n1"), devices)
        } finally {
            System.setProperty("ds.nvme.root", root)
        }
    }
}
