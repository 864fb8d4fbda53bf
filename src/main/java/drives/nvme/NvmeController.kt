/*
 * Finds NVMe cards through the sysfs tree under SYSTEM_ROOT and gives each one a controller with a
 * single NvmeChannel and a mapping of its register block. FindControllers builds controllers from
 * PCI device folders whose class file holds the NVMe class code. It reads the BAR0 start address
 * from each folder's resource file, then waits on each channel until a drive is attached. Device
 * lookup runs the other way, from /sys/class/nvme entries back to the owning PCI folder, and drops
 * drives mounted under /boot. FindSourceDisk identifies the drive through the channel and hands
 * back its disk.
 */
package drives.nvme

import DalmeTix.ATADisk
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.ATAIdentifyStatus
import DalmeTix.ExtensionControllerBase
import Common.CommonConstants
import Common.TalvodorLogger
import common.RunBashCommandBlocking
import java.io.File
import java.nio.ByteBuffer
import kotlin.experimental.and
import kotlin.math.pow
import kotlin.properties.Delegates

class NvmeController(val BusSlot: String, memoryAddress: Long) : ExtensionControllerBase("NVMe Controller", "NVMeController") {
    companion object {
        // the folder that holds sys, proc and dev: "" on the unit, a stand-in folder elsewhere (README)
        internal val SYSTEM_ROOT get() = System.getProperty("ds.nvme.root", "")
        /**
         * Each path here is a getter, so the ds.nvme.root property is read again on every use and
         * a change takes effect on the next call.
         */
        private val SYSFS_PCI_BUS get() = "$SYSTEM_ROOT/sys/bus/pci"
        private val SYSFS_PCI_BUS_DEVICES get() = "$SYSFS_PCI_BUS/devices"
        private val SYSFS_NVME_CLASS get() = "$SYSTEM_ROOT/sys/class/nvme"
        /**
         * PCI class 01 (mass storage), subclass 08 (non-volatile memory), interface 02 (NVM
         * Express), in the form sysfs prints in a device's class file.
         */
        private const val NVME_PCI_CLASS = "0x010802"
        const val DEFAULT_OPERATION_TIMEOUT = 5000
        private const val MEMORY_MAIN_REGISTERS_SIZE = 4096

        fun RemovePciDevice(busSlot: String): Boolean {
            // the slot is quoted so it is taken as part of the path by the shell
            val command = "timeout 5 echo 1 > '$SYSFS_PCI_BUS_DEVICES/0000:${busSlot.replace("'", "'\\''")}/remove'"
            return RunBashCommandBlocking(command).IsOk
        }

        fun RescanPci(): Boolean {
            val command = "timeout 5 echo 1 > $SYSFS_PCI_BUS/rescan"
            return RunBashCommandBlocking(command).IsOk
        }

        // one controller per NVMe card in a PCI slot: its bus address, and its registers at the start of BAR0; its channel
        // has the card's drive from the start
        @JvmStatic
        fun FindControllers(): List<NvmeController> = File(SYSFS_PCI_BUS_DEVICES).listFiles().orEmpty()
            .filter { File(it, "class").readText().trim() == NVME_PCI_CLASS }
            .map { NvmeController(it.name.removePrefix("0000:"), java.lang.Long.decode(File(it, "resource").readText().substringBefore(' '))) }
            .onEach { it.Channel().WaitDeviceAttached() }
    }

    /**
     * Holds the mapped registers, or a zeroed heap buffer when mapping fails; notNull makes any
     * read before init throw instead of yielding null.
     */
    private var __RegistersBuffer: ByteBuffer by Delegates.notNull()

    init {
        // The channel is created before the registers are mapped, and Channel() depends on it
        // sitting at index 0.
        __Channels = arrayListOf(NvmeChannel(this))

        val buffer = Native.MapRegistersBuffer(memoryAddress)
        if(buffer == null)
            TalvodorLogger.WriteError("NVMe registers buffer failed. Memory address: ${memoryAddress.toString(16)}")

        // A failed mapping is only logged, so register reads still run against zeros and report
        // the smallest values.
        __RegistersBuffer = buffer ?: ByteBuffer.allocate(MEMORY_MAIN_REGISTERS_SIZE)
    }

    fun getMemoryPageSizeMinimum(): Int {
        // Byte 6 of the capabilities register holds MPSMIN in its low four bits, and the page size
        // is 2^(12 + MPSMIN) bytes: a nibble of 0 gives 4096 and 2 gives 16384, so the fallback
        // buffer always yields 4096.
        return 2.0.pow(12 + (__RegistersBuffer.get(6) and 15.toByte())).toInt()
    }

    /**
     * Matches on the full PCI name, which keeps the 0000: domain prefix that BusSlot lacks, and
     * skips drives IsBootDevice flags, so null also covers a card holding the boot partition.
     */
    fun FindDevice(): NvmeSysfsDevice? {
        return FindNvmeDevices()
            .firstOrNull { !it.IsBootDevice && it.pciDeviceName == "0000:$BusSlot" }
    }

    /**
     * True once the kernel driver has bound the card and created the nvme folder under its PCI
     * device.
     */
    fun IsExtensionAttached(): Boolean {
        return File("$SYSFS_PCI_BUS_DEVICES/0000:$BusSlot/nvme").exists()
    }

    private fun FindNvmeDevices(): List<NvmeSysfsDevice> {
        val sysClass = File(SYSFS_NVME_CLASS)
        if (sysClass.exists() == false)
            return emptyList()
        val files = sysClass.listFiles()
                ?: return emptyList()
        val devices = ArrayList<NvmeSysfsDevice>()
        for (controllerFile in files) {
            // The first child whose name contains nvme is taken as the block device, e.g. nvme0n1
            // under nvme0; controllers with none are skipped.
            val blockDeviceName = controllerFile.list()
                    ?.firstOrNull { it.contains("nvme") }
                    ?: continue
            // Every PCI device folder is probed for nvme/<controller>/<block> to find the slot
            // that owns this controller; with no match the controller is left out.
            val pciDeviceFileName = File(SYSFS_PCI_BUS_DEVICES).list()
                    .firstOrNull { File("$SYSFS_PCI_BUS_DEVICES/$it/nvme/${controllerFile.name}/$blockDeviceName").exists() }
                    ?: continue
            val device = NvmeSysfsDevice(blockDeviceName, controllerFile.name, pciDeviceFileName, IsBootDevice(blockDeviceName))
            devices.add(device)
        }
        return devices
    }

    private fun IsBootDevice(blockDeviceName: String): Boolean {
        // A mount line counts when it contains the block name anywhere, so a partition such as
        // nvme0n1p1 mounted at /boot/efi marks nvme0n1 as the boot drive.
        return File("$SYSTEM_ROOT/proc/mounts")
                .readLines()
                .filter { it.contains(blockDeviceName) }
                .any { it.contains("/boot") }
    }

    fun Channel(): NvmeChannel {
        return Channels()[0] as NvmeChannel
    }

    override fun FindSourceDisk(): ATADisk? {
        val channel = Channel()
        val status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, CommonConstants.DEFAULT_TIMEOUT)
        // Any status other than a detected disk yields null instead of a disk.
        if (status.Status() != ATAIdentifyStatus.idsDiskDetected)
            return null
        // if device is returned then discovery is OK
        return channel.getNvmeDisk()
    }
}
