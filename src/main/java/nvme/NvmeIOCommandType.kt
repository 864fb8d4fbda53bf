/*
 * Maps the read and write I/O command kinds to their opcode bytes.
 */
package nvme

enum class NvmeIOCommandType(val Code: Byte) {
    Write(0x01),
    Read(0x02);

    val IsRead: Boolean by lazy { Code == Read.Code }
    val IsWrite: Boolean  by lazy { Code == Write.Code }
}
