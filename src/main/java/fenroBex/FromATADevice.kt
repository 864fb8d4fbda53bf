/*
 * Wraps an ATA device as an IDevice at a port; anything not an ATADisk, null included, gets the
 * unknown id, an empty name and zero sizes.
 */
package fenroBex

import DalmeTix.ATADevice
import DalmeTix.ATADisk

import ralmeLor.common.IDevice
import ralmeLor.common.NameId

fun FromATADevice(port: Port, device: ATADevice?): IDevice {
	val disk = device as? ATADisk

	return object : IDevice {
		override val nameId = disk?.let { NameId.DeviceId(it.Model(), it.SerialNumber(), it.FirmwareRevision()) }
			?: NameId.UNKNOWN_DEVICE_NAME_ID
		override val name = disk?.Model() ?: ""
		override val location = port.id.toString()
		override val sectorCount = disk?.SectorCount() ?: 0L
		override val sectorSize = (disk?.SectorSize() ?: 0).toLong()
	}
}
