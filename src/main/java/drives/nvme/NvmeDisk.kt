/*
 * Presents one NVMe namespace as an ATADisk, taking identity and geometry from the NvmeDrive and
 * sending reads and writes to the native layer through the channel's open device handle.
 * ProccedIOCommand splits a transfer into chunks no larger than the drive's maximum transfer size
 * and checks each chunk with DarthVader.GetDestructionStatus. It runs the allowed chunks through
 * ExecuteCommandInternal, which reopens the device and times the native call. The summed chunk
 * time is held against DEFAULT_OPERATION_TIMEOUT, and the outcome becomes an integer code for the
 * ATADisk hooks.
 */
package drives.nvme

import DalmeTix.ATAChannel
import DalmeTix.ATADisk
import DalmeTix.Emulators.DarthVader
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.SCSI.DeviceConfigurationIdentifySector
import Common.ATAResultWithData
import Common.TalvodorLogger
import Common.Buffers.CopyBuffer
import Common.Enums.ATAResult
import Common.Enums.DiskResult
import Common.Result
import com.google.common.base.Stopwatch
import drives.nvme.NvmeController.Companion.DEFAULT_OPERATION_TIMEOUT
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import nvme.NvmeDrive
import nvme.NvmeIOCommandType
import nvme.NvmeIoCommand
import nvme.NvmeRWControlFlags
import nvme.NvmeRWDSMFlags
import nvme.NvmeSmartTable

class NvmeDisk(private val __Drive: NvmeDrive, channel: ATAChannel) : ATADisk(channel, ATADeviceLocation.dlMaster, -1, ByteArray(0)) {

    private val __StopWatch: Stopwatch = Stopwatch.createUnstarted()
    /**
     * Scratch space for read-verify; reads larger than it get their own direct buffer.
     */
    private val __Buffer = CopyBuffer(2 * 1024 * 1024)
    /**
     * Read once at construction; it caps both each chunk in ProccedIOCommand and each single
     * command in ExecuteCommandInternal.
     */
    private val __MaxSectorCountPerIO = __Drive.MaxTransferSize
    /**
     * The channel passed in must be an NvmeChannel, since this cast runs during construction and
     * throws otherwise.
     */
    private val __NvmeChannel = channel as NvmeChannel

    override fun Model(): String {
        return __Drive.Model
    }

    override fun FirmwareRevision(): String {
        return __Drive.Firmware
    }

    override fun SerialNumber(): String {
        return __Drive.Serial
    }

    fun VendorId(): Long {
        return __Drive.VendorId
    }

    override fun SectorCount(): Long {
        return __Drive.SectorCount
    }

    override fun SectorSize(): Int {
        return __Drive.SectorSize
    }

    override fun OpenDevice(readMode: Boolean, writeMode: Boolean): Int {
        // The read and write flags are not passed on; the stored id is the handle every later
        // native call in this class uses.
        __OpenDeviceID  = __NvmeChannel.OpenDevice()
        return __OpenDeviceID
    }

    override fun Close(deviceId: Int) {
        // The deviceId argument is ignored; the channel closes its own open device.
        __NvmeChannel.CloseDevice()
    }

    private fun ExecuteCommandInternal(command: NvmeIoCommand, buffer: ByteBuffer): Result {
        // A larger command is refused before the device is touched, though ProccedIOCommand never
        // builds such a chunk.
        if (command.Count > __MaxSectorCountPerIO) {
            TalvodorLogger.WriteError("Max sector count per IO: $__MaxSectorCountPerIO.  Attempted: ${command.Count}")
            return Result.Error
        }

        // The device is opened again for each command, and a negative id ends the command as an
        // error.
        if (OpenDevice(true, true) < 0) {
            return Result.Error
        }

        __StopWatch
            .reset()
            .start()

        // Moving the position to the chunk's byte offset and slicing gives the native call a view
        // starting there; the caller's buffer keeps the moved position afterwards.
        buffer.position(command.BufferOffset)

        val result = Native.ExecuteIoCommand(
            __OpenDeviceID,
            buffer.slice(),
            null,
            command.Code,
            command.Lba,
            command.Count.toShort(),
            NvmeRWControlFlags.ForceUnitAccess.Flag,
            NvmeRWDSMFlags.SequentialRequest.Flag,
        )
        __StopWatch.stop()
        // Any nonzero native return counts as an error; the result still carries the buffer and
        // the chunk length in bytes, e.g. 128 sectors of 512 bytes give 65536.
        val isError = result != 0
        val cmdRes = Result(if (isError) DiskResult.Error else DiskResult.Ok, buffer, __Drive.SectorSize * command.Count)
        cmdRes.SetElapsedTime(__StopWatch.elapsed(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS)
        return cmdRes
    }

    override fun DoReadSectors(buffer: ByteBuffer, deviceId: Int, LBA48Supported: Boolean, useDMA: Boolean, LBA: Long, LBCount: Int, timeout: Int): Int {
        // The whole range is checked once, with the flag set to true, before any chunk runs;
        // writes skip this step and get only the per-chunk checks.
        val darthVaderResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, true)
        if (darthVaderResult.IsNotOK())
            return -1

        val res = ProccedIOCommand(LBCount, LBA, NvmeIOCommandType.Read, buffer)
        return ConvertToIntResult(res)
    }

    private fun ConvertToIntResult(cmdRes: Result): Int {
        return when(cmdRes.DiskResult()) {
            DiskResult.Ok -> 0
            DiskResult.Error -> -1
            DiskResult.Timeout -> -2
            DiskResult.Aborted -> -3
            null -> -4
        }
    }

    override fun DoWriteSectors(buffer: ByteBuffer, deviceId: Int, LBA48Supported: Boolean, LBA: Long, LBCount: Int): Int {
        val res = ProccedIOCommand(LBCount, LBA, NvmeIOCommandType.Write, buffer)
        return ConvertToIntResult(res)
    }

    private fun ProccedIOCommand(LBCount: Int, LBA: Long, commandType: NvmeIOCommandType, buffer: ByteBuffer): Result {
        // Starts as an error so that an LBCount of zero, which skips the loop, returns -1 to the
        // read and write hooks.
        var cmdRes = Result(DiskResult.Error)
        var index = 0
        val timeout = DEFAULT_OPERATION_TIMEOUT
        // With LBCount 300 and a limit of 128 the chunks are 128 sectors at LBA, 128 at LBA+128
        // and 44 at LBA+256, at buffer offsets index * SectorSize().
        var currentMaxSectorCount = if (LBCount < __MaxSectorCountPerIO) LBCount else __MaxSectorCountPerIO
        var executedTime = 0L
        while (index < LBCount) {
            val command = NvmeIoCommand(commandType, LBA + index, currentMaxSectorCount, timeout, index * SectorSize())
            val darthVaderResult = DarthVader.GetDestructionStatus(Channel(), LBA + index, currentMaxSectorCount, false)
            // A refused chunk takes the check's own result in place of a native call.
            cmdRes = if (darthVaderResult.OK())
                ExecuteCommandInternal(command, buffer)
            else
                darthVaderResult

            executedTime += cmdRes.ElapsedTime(TimeUnit.NANOSECONDS)
            // Abort is checked before the chunk's status, so an abort during a failed chunk
            // reports Aborted; the abort flag is cleared before leaving.
            if (IsAborted()) {
                CancelAbortCurrentOperation()
                cmdRes = Result(DiskResult.Aborted)
                break
            }

            if (cmdRes.OK() == false) {
                // Any failed chunk, refused or native, is reported as a plain Error and later
                // chunks are not run.
                cmdRes = Result(DiskResult.Error)
                break
            }

            // The limit is in milliseconds and the sum in nanoseconds, so 5000 ms becomes
            // 5,000,000,000 ns; the check comes after a chunk, so the chunk that crosses it
            // completes, yet the call reports Timeout.
            if (executedTime > timeout.toLong() * 1_000L * 1_000) {
                cmdRes = Result(DiskResult.Timeout)
                break
            }

            index += currentMaxSectorCount
            val sectorsLeft = LBCount - index
            // Only the final chunk shrinks, to the sectors still left.
            if (sectorsLeft < __MaxSectorCountPerIO) {
                currentMaxSectorCount = sectorsLeft
            }
        }

        // The time set here is the sum over all chunks run, replacing the last chunk's own time.
        cmdRes.SetElapsedTime(executedTime, TimeUnit.NANOSECONDS)
        return cmdRes
    }

    private fun ReadVerifyInternal(LBA: Long, sectorCount: Short, timeout: Int): ATAResultWithData? {
        val darthVaderResult = DarthVader.GetDestructionATAStatus(__Channel, LBA, sectorCount.toInt(), true)
        if (darthVaderResult.IsOK() == false)
            return darthVaderResult

        // Short times Int gives an Int byte count: 256 sectors of 512 bytes need 131072 bytes.
        val size = sectorCount * SectorSize()
        val buffer = if (size > __Buffer.Size()) ByteBuffer.allocateDirect(size) else __Buffer.Buffer()
        // The time includes the checks made inside DoReadSectors, and the data read is dropped, so
        // only status and time are returned.
        val stopwatch = Stopwatch.createStarted()
        val res = DoReadSectors(buffer, __OpenDeviceID, true, true, LBA, sectorCount.toInt(), timeout)
        // Every nonzero code from DoReadSectors, timeout and abort included, becomes ataERR.
        val ataRes = if (res == 0) ATAResult.ataOk else ATAResult.ataERR
        return ATAResultWithData(ataRes, stopwatch.elapsed(TimeUnit.NANOSECONDS))
    }

    override fun GetPowerOnChannel(): Boolean {
        return true
    }

    /**
     * All three read-verify variants share one path, since the NVMe command takes a 64-bit LBA
     * whatever the ATA addressing mode.
     */
    override fun ReadVerify(LBA: Long, sectorCount: Short, timeout: Int): ATAResultWithData? {
        return ReadVerifyInternal(LBA, sectorCount, timeout)
    }

    override fun ReadVerifyLBA28(lba: Long, sectorCount: Short, timeout: Int): ATAResultWithData? {
        return ReadVerifyInternal(lba, sectorCount, timeout)
    }

    override fun ReadVerifyLBA48(lba: Long, sectorCount: Short, timeout: Int): ATAResultWithData? {
        return ReadVerifyInternal(lba, sectorCount, timeout)
    }

    /**
     * Address limits and configuration overlays have no NVMe path here and throw for any caller.
     */
    override fun SetMaxAddress(lba: Long): ATAResultWithData? {
        throw UnsupportedOperationException("Not supported yet.")
    }

    override fun ReadDeviceConfigurationOverlay(): Result? {
        throw UnsupportedOperationException("Not supported yet.")
    }

    override fun SetDeviceConfigurationOverlay(dco: DeviceConfigurationIdentifySector?): Result? {
        throw UnsupportedOperationException("Not supported yet.")
    }

    override fun RestoreDeviceConfigurationOverlay(): Result? {
        throw UnsupportedOperationException("Not supported yet.")
    }

    override fun toString() = "NVMe"

    val namespaceId: Int
        get() = __Drive.NamespaceId

    fun ReadSmart(): NvmeSmartTable? {
        OpenDevice(true, false)
        val smartCommand = __Drive.CreateReadSmartControllerCommand()
        // Sized from the command's DataLen and set little-endian, the byte order NVMe uses for log
        // page data, before NvmeSmartTable parses it.
        val dataBuffer = ByteBuffer.allocateDirect(smartCommand.DataLen.toInt()).order(ByteOrder.LITTLE_ENDIAN)
        val result = Native.ExecuteAdminCommand(__OpenDeviceID,
            smartCommand.Opcode,
            smartCommand.NamespaceId,
            smartCommand.DataLen,
            smartCommand.Dw10,
            smartCommand.Dw11,
            dataBuffer)

        // A nonzero native return gives null instead of a partly filled table.
        return if (result != 0)
            null
        else
            NvmeSmartTable(dataBuffer)
    }

}
