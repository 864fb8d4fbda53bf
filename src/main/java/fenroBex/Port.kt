/*
 * Port adapts the master device of one ATA channel to IPort. It maps ATA wait and identify results
 * onto DiskResult, and switches port power through the GPIO mediator only when the port id
 * supports power. Sector reads and writes go to the master device only when it is an ATADisk.
 * PowerOnAndIdentify runs power-on, attach wait, ready wait and identification in that order, so
 * the channel's master device is replaced before any sector I/O uses it.
 */
package fenroBex

import DalmeTix.ATAChannel
import DalmeTix.ATADisk
import DalmeTix.ATADiskHelper
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.ATAIdentifyStatus
import DalmeTix.Enums.IOMode
import DalmeTix.GPIO.GPIOMediator

import Common.Block
import Common.Buffers.CopyBuffer
import Common.Buffers.CopyBufferManager
import Common.CommonConstants
import Common.DiskResultWithData
import Common.Enums.ATAResult
import Common.Enums.DiskResult
import Common.Helper

import ralmeLor.common.IDevice
import ralmeLor.common.IPort
import ralmeLor.common.NameId

class Port(private val __Channel: ATAChannel) : IPort {

	override val id : NameId.PortId
	/**
	 * Read again on every access, so after IdentifyDevice swaps the master device, reads and
	 * writes go to the new object; it is null when the master is not an ATADisk.
	 */
	private val __Disk: ATADisk?
		get() = __Channel.MasterDevice()  as? ATADisk

	override val device: IDevice
		get() = FromATADevice(this, __Channel.MasterDevice())

	init {
		id = NameId.PortId.FromATAChannel(__Channel)
	}

	override fun WaitReady(timeout: Int): DiskResult {

		val result = __Channel.WaitRDY(ATADeviceLocation.dlMaster, timeout)
		// RDY, DRQ and hang-up timeouts all become Timeout, so callers cannot tell them apart.
		return when (result) {
			ATAResult.ataOk -> DiskResult.Ok
			ATAResult.ataRDYTimeout -> DiskResult.Timeout
			ATAResult.ataDRQTimeout -> DiskResult.Timeout
			ATAResult.ataHangUp -> DiskResult.Timeout
			ATAResult.ataERR -> DiskResult.Error
			ATAResult.ataUserAborted -> DiskResult.Aborted
		}
	}

	override fun Reset() = __Channel.Reset(ATADeviceLocation.dlMaster)

	override fun SwitchPower(value: Boolean) {
		if (id.IsPowerSupported)
			GPIOMediator.Instance().SetPower(id.GPIOIndex, value)
	}

	override fun IdentifyDevice(timeout: Int): DiskResult {

		val identifyResult = __Channel.IdentifyDevice(ATADeviceLocation.dlMaster, timeout)
		val oldDevice = __Channel.MasterDevice()
		val newDevice = ATADiskHelper.CreateDetectedDisk(__Channel, ATADeviceLocation.dlMaster,
			oldDevice, identifyResult)
		// The newly built device replaces the master even when identification fails; it is built
		// from the old device and the identify result.
		__Channel.SetMasterDevice(newDevice)

		return when (identifyResult.Status()) {
			ATAIdentifyStatus.idsNotDetected -> DiskResult.Error
			ATAIdentifyStatus.idsDiskDetected -> DiskResult.Ok
			// A detected CD-ROM maps to Error, the same as no device at all.
			ATAIdentifyStatus.idsCDROMDetected -> DiskResult.Error
			ATAIdentifyStatus.idsTimeout -> DiskResult.Timeout
			ATAIdentifyStatus.idsAborted -> DiskResult.Aborted
		}
	}

	override fun SafePowerDown(waitFlushAfterWrite: Boolean, timeout: Int) {
		if (!id.IsPowerSupported)
			return

		//если в прошлой операции записывали/удаляли сектора - устройство могло не успеть обновить кэш на физическом носителе
		//и если мы сразу обесточим - то получим порченый диск. надо подождать
		if (waitFlushAfterWrite) Helper.ThreadSleep(1000)

		// Only a device that reports ready is spun down; power is cut either way.
		if (__Channel.ReadStatus(ATADeviceLocation.dlMaster).IsReady())
			__Channel.SpinDown(ATADeviceLocation.dlMaster, timeout)

		SwitchPower(false)
	}

	override fun PowerOnAndIdentify(timeout: Int, readExtendedInfo: Boolean): DiskResult {

		SwitchPower(true)

		if (!__Channel.WaitDeviceAttached())
			return DiskResult.Error

		val waitReadyResult = WaitReady(timeout)
		if (waitReadyResult != DiskResult.Ok)
			return waitReadyResult

		val identifyResult = IdentifyDevice(timeout)
		// Power is turned off only on Aborted or Error; a Timeout leaves the port powered.
		when (identifyResult) {
			DiskResult.Aborted, DiskResult.Error -> SwitchPower(false)
			else -> Unit
		}

		return identifyResult
	}

	override fun ReadSectors(range: Block): CopyBuffer {

		// With no ATADisk present, this returns a buffer that wraps an empty result rather than
		// null.
		return __Disk?.ReadSectors(range.LBA(), range.CountAsInt(), IOMode.DMA, CommonConstants.DEFAULT_TIMEOUT)
			?: CopyBuffer(DiskResultWithData.CreateEmpty())
	}

	override fun WriteSectors(range: Block, buffer: CopyBuffer): DiskResult {

		return __Disk?.let{

				// A null result from WriteSectors, like a missing disk, ends up as
				// DiskResult.Error.
				it.WriteSectors(buffer, range.LBA(), range.CountAsInt(), CommonConstants.DEFAULT_TIMEOUT)?.DiskResult()
		} ?: DiskResult.Error
	}

	override fun AllocateBuffer(): CopyBuffer {

		return CopyBufferManager.Instance().Allocate(__Disk)
	}

	override fun FreeBuffer(buffer: CopyBuffer) {

		CopyBufferManager.Instance().Free(buffer)
	}
}
