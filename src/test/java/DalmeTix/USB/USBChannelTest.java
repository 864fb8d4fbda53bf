/*
 * Checks a USB port of USBController against a fake sysfs tree and a fake /dev, both in a
 * temporary folder. Plug lays out USB device 2-1 leading to SCSI disk sdb, with its size and
 * serial, writes the image file, and sets ds.sysfs, ds.dev and ds.scsi.flash. Unplug clears all
 * three after each test. Depending on ds.scsi.flash, identification yields an ATAPassThroughDisk
 * for a drive behind a SAT bridge, or a USBFlash. Both are read, written and checked against the
 * image file.
 */
package DalmeTix.USB;

import DalmeTix.ATADisk;
import DalmeTix.ATADiskHelper;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SCSIChannel;

import Common.Enums.DiskResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class USBChannelTest
{
    @TempDir
    Path __Folder;

    /**
     * The port is created before Plug sets the properties, and the first test expects it to see
     * nothing until then.
     */
    private final USBChannel __Port = (USBChannel)new USBController().Channels().get(0);

    @AfterEach
    void Unplug()
    {
        System.clearProperty("ds.sysfs");
        System.clearProperty("ds.dev");
        System.clearProperty("ds.scsi.flash");
    }

    // a USB device on USB1 that is the SCSI disk sdb, an image file in the stand-in /dev
    private Path Plug(int sectors, boolean flash) throws Exception
    {
        // The tree follows the Linux sysfs layout, where a block device's size file holds its
        // sector count in 512-byte units.
        Path usb = __Folder.resolve("sys/bus/usb/devices/2-1");
        Path block = Files.createDirectories(usb.resolve("2-1:1.0/host6/target6:0:0/6:0:0:0/block/sdb"));
        Files.writeString(block.resolve("size"), Integer.toString(sectors));
        Files.writeString(usb.resolve("serial"), "USB-SERIAL");
        System.setProperty("ds.sysfs", __Folder.resolve("sys").toString());
        System.setProperty("ds.dev", Files.createDirectories(__Folder.resolve("dev")).toString());
        // Naming sdb makes the port treat the disk as flash; the empty string leaves it as a
        // pass-through drive.
        System.setProperty("ds.scsi.flash", flash ? "sdb" : "");
        return Files.write(__Folder.resolve("dev/sdb"), new byte[sectors * 512]);
    }

    private ATADisk Identify()
    {
        ATAIdentifyStatusWithData result = __Port.IdentifyDevice(ATADeviceLocation.dlMaster, 1000);
        assertEquals(ATAIdentifyStatus.idsDiskDetected, result.Status());
        return ATADiskHelper.CreateDetectedDisk(__Port, ATADeviceLocation.dlMaster, __Port.MasterDevice(), result);
    }

    private static void AssertWrittenAndReadBack(ATADisk disk, Path image) throws Exception
    {
        byte[] data = new byte[3 * 512];
        new Random(1).nextBytes(data);
        assertEquals(DiskResult.Ok, disk.WriteSectors(data, 5, 3).DiskResult());
        byte[] read = new byte[data.length];
        disk.ReadSectors(5, 3, IOMode.DMA, 1000).Buffer().get(0, read);
        assertArrayEquals(data, read);
        assertArrayEquals(data, Arrays.copyOfRange(Files.readAllBytes(image), 5 * 512, 8 * 512));
        // Starts at the last sector and asks for 2, one past the end, so the read must fail.
        assertEquals(DiskResult.Error, disk.ReadSectors(disk.SectorCount() - 1, 2, IOMode.DMA, 1000).Result().DiskResult());
    }

    @Test
    void DriveBehindASatBridgeIsIdentifiedThroughPassThroughAndReadWritten() throws Exception
    {
        assertFalse(__Port.IsDeviceAttached());
        assertEquals(ATAIdentifyStatus.idsNotDetected, __Port.IdentifyDevice(ATADeviceLocation.dlMaster, 1000).Status());

        Path image = Plug(2048, false);
        // With the argument true, the port must report the device plugged in after the port was
        // created.
        assertTrue(__Port.IsDeviceAttached(true));
        ATAPassThroughDisk disk = (ATAPassThroughDisk)Identify();
        assertEquals(2048, disk.SectorCount());
        assertTrue(disk.Model().startsWith("Image Drive"));
        AssertWrittenAndReadBack(disk, image);
    }

    @Test
    void SetMaxAddressThroughPassThroughHidesTheEndButNotFromReadNativeMax() throws Exception
    {
        Plug(2048, false);
        ATAPassThroughDisk disk = (ATAPassThroughDisk)Identify();
        // 0x37 is the ATA SET MAX ADDRESS EXT opcode. Passed through on its own it must fail,
        // while SetMaxAddress below succeeds.
        assertFalse(disk.ExecuteCommand(SCSIChannel.Create48BitCommand((byte)0x37, DataDirection.ddNone, false, 99, 1)).OK());

        assertTrue(disk.SetMaxAddress(999).IsOK());
        assertEquals(2047, disk.ReadNativeMaxAddress().LBA());
        // The drive now identifies with 1000 sectors (0 to 999), while the native maximum stays
        // 2047.
        assertEquals(1000, Identify().SectorCount());
    }

    @Test
    void EmulatedBadSectorsFailOnlyTheChunkOfAPassThroughWriteThatHoldsThem() throws Exception
    {
        Path image = Plug(2048, false);
        ATAPassThroughDisk disk = (ATAPassThroughDisk)Identify();
        DarthVader.Activate(__Port);
        DarthVader.Destroy(__Port, new long[] { 300 }, new long[] { 300 }, new boolean[] { true }, new long[] { 0 }, new boolean[] { false });
        byte[] data = new byte[400 * 512];
        Arrays.fill(data, (byte)1);

        // The 400-sector write that covers sector 300 fails, yet sector 255 of the image holds the
        // written 1s. So the write went through in parts, and only the part holding the bad sector
        // failed.
        assertEquals(DiskResult.Error, disk.WriteSectors(data, 0, 400).DiskResult());
        DarthVader.Deactivate(__Port);
        assertEquals(1, Files.readAllBytes(image)[255 * 512]);
    }

    @Test
    void FlashIsIdentifiedFromInquiryAndSysfsAndReadWritten() throws Exception
    {
        Path image = Plug(2048, true);
        USBFlash flash = (USBFlash)Identify();
        assertEquals("USB-SERIAL", flash.SerialNumber());
        assertEquals(2048, flash.SectorCount());
        assertTrue(flash.Model().startsWith("ATA Image Drive"));
        assertFalse(flash.IsReadOnlyMode());
        AssertWrittenAndReadBack(flash, image);
    }

    @Test
    void WriteProtectedFlashRefusesWritesAlsoAfterClose() throws Exception
    {
        // The image is made read-only for everyone before identification, and Close on the device
        // handle runs before the checks. Reads must still work after the close, and writes must
        // still fail.
        Files.setPosixFilePermissions(Plug(64, true), PosixFilePermissions.fromString("r--r--r--"));
        USBFlash flash = (USBFlash)Identify();
        flash.Close(flash.DeviceHandle());

        assertTrue(flash.IsReadOnlyMode());
        assertEquals(DiskResult.Ok, flash.ReadSectors(0, 1, IOMode.DMA, 1000).Result().DiskResult());
        assertEquals(DiskResult.Error, flash.WriteSectors(new byte[512], 0, 1).DiskResult());
    }

    @Test
    void FlashWhoseSizeCannotBeReadIsNotDetected() throws Exception
    {
        Plug(64, true);
        // Replacing the size file with a directory of the same name leaves a size that cannot be
        // read, and the port must then report no disk.
        Path size = __Folder.resolve("sys/bus/usb/devices/2-1/2-1:1.0/host6/target6:0:0/6:0:0:0/block/sdb/size");
        Files.delete(size);
        Files.createDirectory(size);

        assertEquals(ATAIdentifyStatus.idsNotDetected, __Port.IdentifyDevice(ATADeviceLocation.dlMaster, 1000).Status());
    }
}
