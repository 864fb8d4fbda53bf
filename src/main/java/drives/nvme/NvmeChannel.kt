/*
 * Makes an NVMe drive work through the HDDChannel interface used for ATA channels, with a single
 * device slot at the master position. IdentifyDevice finds the drive's sysfs entry, opens a device
 * handle, sends controller and namespace Identify commands into little-endian direct buffers and
 * wraps both results in an NvmeDrive. If the sysfs entry is missing, the PCI slot is removed and
 * rescanned first. The device and controller handles are fields shared under one lock, and -1 in
 * either means closed. Register reads and writes do nothing, and status is built from whether the
 * extension and the sysfs device are present.
 */
package drives.nvme

import DalmeTix.ATADevice
import DalmeTix.ATAIdentifyStatusWithData
import DalmeTix.ATAUnknownDevice
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.ATAIdentifyStatus
import DalmeTix.Enums.IDERegister
import DalmeTix.Enums.PortCommutation
import DalmeTix.GPIO.GPIOMediator
import DalmeTix.HDDChannel

import Common.ATAStatus
import Common.Enums.ATAResult

import com.google.common.base.Stopwatch

import common.ElapsedMS
import common.Sleep
import common.ToLittleEndian

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

import nvme.IdControllerData
import nvme.IdNamespaceData
import nvme.NVME_IDENTIFY_DATA_SIZE
import nvme.NvmeDrive
import nvme.NvmeIdentifyCns

class NvmeChannel(controller: NvmeController) :
    HDDChannel(controller, PortCommutation.PCI, 0) {

  /**
   * Replaced on each RescanPort. While it is null, OpenDevice and OpenController fail.
   */
  private var __SysfsDevice: NvmeSysfsDevice? = null
  private var __IsBusy = false
  private val __OpenDeviceLock = Any()
  private var __DeviceHandle: Int = -1
  private var __ControllerHandle: Int = -1
  private val __NvmeController: NvmeController = controller

  init {
    // Starts with an unknown-device placeholder, so getNvmeDisk returns null until slot 0 holds an
    // NvmeDisk.
    __Devices = arrayOf<ATADevice>(ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0))
  }

  private val __IsDeviceClosed: Boolean
    get() = __DeviceHandle < 0

  fun getNvmeDisk(): NvmeDisk? {
    return __Devices[0] as? NvmeDisk
  }

  override fun GPIOIndex(): Int {
    return __NvmeController.GpioIndexByChannel(this)
  }

  /**
   * Returns a device the controller already finds without touching the bus. Otherwise it removes
   * the PCI slot, rescans, then polls every 50 ms for up to 5000 ms. An abort clears the abort
   * flag and returns null.
   */
  private fun RescanPort(): NvmeSysfsDevice? {
    var path: NvmeSysfsDevice? = __NvmeController.FindDevice()
    if (path != null) return path

    // Devices were not found
    val sw = Stopwatch.createStarted()

    NvmeController.RemovePciDevice(__NvmeController.BusSlot)

    Thread.sleep(100)

    NvmeController.RescanPci()

    Thread.sleep(100)

    while (path == null && sw.elapsed(TimeUnit.MILLISECONDS) < MAX_DEVICE_ATTACHED_TIME) {
      NvmeController.RescanPci()
      Thread.sleep(50)
      path = __NvmeController.FindDevice()

      if (__IsAborted) {
        CancelAbortCurrentOperation()
        return null
      }
    }
    return path
  }

  /**
   * Skipped when the GPIO write-protect source is set, when no device handle is open, or when slot
   * 0 is not an NvmeDisk.
   */
  private fun Flush() {
    if (GPIOMediator.Instance().IsWriteProtectedSource()) return
    if (__IsDeviceClosed) return

    val nvmeDisk = getNvmeDisk() ?: return
    Native.NvmeFlush(__DeviceHandle, nvmeDisk.namespaceId)
  }

  private fun OpenController(): Boolean {
    val devicePointer: String = __SysfsDevice?.controllerDevicePath ?: return false
    synchronized(__OpenDeviceLock) {
      // Opens only when no handle exists and the node is present, so repeated calls reuse the same
      // handle.
      if (__ControllerHandle < 0 && File(devicePointer).exists()) {
        __ControllerHandle = Native.OpenDevice(devicePointer, true, true)
      }

      return __ControllerHandle >= 0
    }
  }

  fun VendorId(): Long {
    // Returns -1 when slot 0 holds no NvmeDisk.
    val disk = getNvmeDisk() ?: return -1
    return disk.VendorId()
  }

  private fun CloseController() {
    synchronized(__OpenDeviceLock) {
      if (__ControllerHandle >= 0) {
        Native.CloseDevice(__ControllerHandle)
        __ControllerHandle = -1
      }
    }
  }

  fun OpenDevice(): Int {
    val devicePointer: String = __SysfsDevice?.devicePath ?: return -1
    synchronized(__OpenDeviceLock) {
      if (__DeviceHandle < 0 && File(devicePointer).exists()) {
        __DeviceHandle = Native.OpenDevice(devicePointer, true, true)
      }

      return __DeviceHandle
    }
  }

  fun CloseDevice() {
    synchronized(__OpenDeviceLock) {
      CloseController()
      // Flush runs before the handle is closed because it needs __DeviceHandle to be open. Once
      // the handle is -1, it does nothing.
      Flush()
      if (__IsDeviceClosed) return

      Native.CloseDevice(__DeviceHandle)
      __DeviceHandle = -1
    }
  }

  override fun IdentifyDevice(location: ATADeviceLocation?, timeout: Int): ATAIdentifyStatusWithData {
    // A failed first attempt closes the handles and removes the PCI slot, then tries exactly once
    // more. The second result is returned whatever it is.
    var result = IndentifyDeviceInternal()
    if (result == NvmeIdStatus.error) {
      CloseDevice()
      NvmeController.RemovePciDevice(__NvmeController.BusSlot)
      result = IndentifyDeviceInternal()
    }
    return result
  }

  private fun IndentifyDeviceInternal(): NvmeIdStatus {
    __SysfsDevice = RescanPort()
    if (OpenDevice() < 0) {
      return NvmeIdStatus.error
    }

    var data: ByteBuffer

    data = ByteBuffer.allocateDirect(NVME_IDENTIFY_DATA_SIZE)

    data = data.ToLittleEndian()

    // Namespace id 0 with the controller CNS fetches the controller-wide Identify data.
    var ret = Native.IdentifyCommand(__DeviceHandle, 0, NvmeIdentifyCns.CTRL.Value, data)

    if (ret < 0) {
      return NvmeIdStatus.error
    }

    val controllerData = IdControllerData(data, __NvmeController.getMemoryPageSizeMinimum())

    val namespaceId: Int = Native.GetDeviceNamespaceId(__DeviceHandle)

    // A new buffer is allocated rather than reusing the old one, so the buffer passed to
    // IdControllerData stays as it was.
    data = ByteBuffer.allocateDirect(NVME_IDENTIFY_DATA_SIZE)

    data = data.ToLittleEndian()

    ret = Native.IdentifyCommand(__DeviceHandle, namespaceId, NvmeIdentifyCns.NS.Value, data)

    if (ret < 0) {
      return NvmeIdStatus.error
    }

    val namespaceData = IdNamespaceData(data)

    val nvmeDrive = NvmeDrive(controllerData, namespaceData, namespaceId)
    return NvmeIdStatus(nvmeDrive, ATAIdentifyStatus.idsDiskDetected)
  }

  fun IdentifyDevice(): ATAIdentifyStatusWithData {
    // Passes 5000 as the timeout.
    return IdentifyDevice(ATADeviceLocation.dlMaster, MAX_DEVICE_ATTACHED_TIME)
  }

  override fun ReadB(reg: IDERegister?): Byte {
    return 0
  }

  override fun IsDeviceAttached(): Boolean {
    return WaitDeviceAttached()
  }

  private fun IsDeviceAttachedInternal(): Boolean {
    // Both conditions are needed: the extension must report attached and a sysfs device must have
    // been found.
    return __NvmeController.IsExtensionAttached() && __SysfsDevice != null
  }

  override fun WaitRDY(location: ATADeviceLocation?, timeout: Int): ATAResult {
    val stopwatch = Stopwatch.createStarted()
    // Checks every 50 ms. For example, a timeout of 200 allows about four checks before
    // ataRDYTimeout.
    while (stopwatch.ElapsedMS() < timeout && !__IsAborted) {
      val result = IsDeviceAttachedInternal()
      if (result) {
        stopwatch.stop()
        return ATAResult.ataOk
      }
      Sleep(50)
    }

    if (stopwatch.isRunning) {
      stopwatch.stop()
    }

    // An abort takes precedence over a timeout and is reported as ataUserAborted after the flag is
    // cleared.
    if (__IsAborted) {
      CancelAbortCurrentOperation()
      return ATAResult.ataUserAborted
    }

    return ATAResult.ataRDYTimeout
  }

  override fun WaitDeviceAttached(): Boolean {
    // The PCI rescan runs only when the first check fails, so an attached device costs no bus
    // activity.
    var result = IsDeviceAttachedInternal()
    if (!result) {
      __SysfsDevice = RescanPort()
      result = IsDeviceAttachedInternal()
    }
    return result
  }

  override fun IsCommandRunning(): Boolean {
    return __IsBusy
  }

  override fun Reset(location: ATADeviceLocation?) {
    // Opens the controller handle on demand. If it cannot be opened, the reset is silently
    // skipped.
    if (OpenController()) {
      Native.ResetController(__ControllerHandle)
    }
  }

  override fun WriteB(reg: IDERegister?, value: Byte) {}

  override fun WriteW(reg: IDERegister?, value: Short) {}

  override fun ReadStatusImmediate(location: ATADeviceLocation?): ATAStatus {
    return if (IsDeviceAttachedInternal()) ATAStatus.Create(0x50.toByte(), 0)
    else ATAStatus.Create(0xFF.toByte(), 0)
  }

  override fun ReadW(reg: IDERegister?, location: ATADeviceLocation?): Short {
    return 0
  }

  companion object {
    private const val MAX_DEVICE_ATTACHED_TIME = 5000
  }
}
