/*
 * Describes one I/O request, deriving its code, read/write flags and byte size from the stored
 * command and counts.
 */
package nvme

class NvmeIoCommand (
    val Command: NvmeIOCommandType,
    val Lba: Long = 0L,
    val Count: Int = 0,
    val Timeout: Int = 5000,
    val BufferOffset: Int = 0,
    val SectorSize: Int = NVME_MAX_TRANSFER_SIZE_IN_BYTES,
) {
    val Code: Byte get() = Command.Code
    /**
     * Example: Count 8 with SectorSize 512 gives 4096 bytes.
     */
    val TransferSize: Int get()  = Count * SectorSize
    val IsReadCommand: Boolean get()  = Command.IsRead
    val IsWriteCommand: Boolean get() = Command.IsWrite

    fun Copy(lba: Long, count: Int, transferSize: Int, bufferOffset: Int):NvmeIoCommand {
        return NvmeIoCommand(Command, lba, count, Timeout, bufferOffset, SectorSize)
    }
}
