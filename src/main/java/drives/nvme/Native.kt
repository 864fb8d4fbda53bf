/*
 * Declares Kotlin entry points into a native library for opening, commanding, resetting and
 * closing NVMe devices, including admin, I/O, identify, SMART and flush calls. Int handles and
 * ByteBuffers carry state and data between the Kotlin and native sides.
 */
package drives.nvme

import java.nio.ByteBuffer

object Native {

  /**
   * Runs on first access to Native, so a missing library surfaces as UnsatisfiedLinkError at that
   * point.
   */
  init {
    System.loadLibrary("NVMe")
  }
  external fun OpenDevice(driveLetters: String, readMode: Boolean, writeMode: Boolean): Int
  external fun CloseDevice(deviceId: Int)

  external fun GetDeviceNamespaceId(deviceHandle: Int): Int
  external fun ResetController(controllerHandle: Int): Int

  external fun ExecuteAdminCommand(
      deviceHandle: Int, opcode: Byte, namespaceId: Long,
      dataLen: Long, dw10: Long, dw11: Long, dataBuffer: ByteBuffer,
  ): Int

  external fun ExecuteIoCommand(
      deviceHandle: Int,
      data: ByteBuffer,
      metadata: ByteBuffer?,
      command: Byte,
      lba: Long,
      sectorCount: Short,
      control: Short,
      datasetManagement: Int,
      logicalBlockRefTag: Int = 0,
      logicalBlockAppTagMask: Short = 0,
      logicalBlockAppTag: Short = 0
  ): Int

  external fun IdentifyCommand(deviceHandle: Int, namespaceId: Int, cns: Byte, data: ByteBuffer): Int
  external fun ReadControllerSmart(deviceHandle: Int, data: ByteBuffer): Int



  // Issues an NVMe FLUSH command for the given namespace
  external fun NvmeFlush(deviceHandle: Int, namespaceId: Int): Int

  external fun MapRegistersBuffer(memoryAddress: Long): ByteBuffer?
}
