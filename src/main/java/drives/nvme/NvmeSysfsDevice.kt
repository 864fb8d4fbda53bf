package drives.nvme

class NvmeSysfsDevice(blockDeviceName: String, controllerName: String, val pciDeviceName: String, val IsBootDevice: Boolean) {
    /**
     * Under SYSTEM_ROOT's dev directory: a block device named nvme0n1 gives
     * SYSTEM_ROOT/dev/nvme0n1.
     */
    val devicePath = "${NvmeController.SYSTEM_ROOT}/dev/$blockDeviceName"
    val controllerDevicePath = "${NvmeController.SYSTEM_ROOT}/dev/$controllerName"
}
