/*
 * Holds one admin command's opcode, namespace ID, data length and dwords 10 and 11.
 */
package nvme

data class NvmeAdminCommand(
    val Opcode: Byte,
    val NamespaceId: Long,
    val DataLen: Long,
    val Dw10: Long = 0L,
    val Dw11: Long = 0L,
)
