/*
 * Identify status of an NVMe drive, matched against a device by model, serial and firmware.
 */
package drives.nvme

import DalmeTix.ATADevice
import DalmeTix.ATAIdentifyStatusWithData
import DalmeTix.Enums.ATAIdentifyStatus
import nvme.NvmeDrive

class NvmeIdStatus(private val __Drive: NvmeDrive?, status: ATAIdentifyStatus) : ATAIdentifyStatusWithData(status, __Drive) {

    /**
     * Only an NvmeDisk can match, and nothing matches when the drive is null, as in the shared
     * error status.
     */
    override fun ModelSerialFirmwareEquals(device: ATADevice?): Boolean {
        return device is NvmeDisk && __Drive != null && device.Model() == __Drive.Model
            && device.SerialNumber() == __Drive.Serial && device.FirmwareRevision() == __Drive.Firmware
    }

    companion object {
        val error = NvmeIdStatus(null, ATAIdentifyStatus.idsNotDetected)
    }
}
