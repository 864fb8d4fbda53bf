/*
 * Decodes an NVMe Identify Namespace buffer, rewound first, into the namespace size and the
 * logical block size of the active LBA format.
 */
package nvme

import common.slice
import java.nio.ByteBuffer
import kotlin.experimental.and

class IdNamespaceData(idNamespaceData: ByteBuffer) {
    val NamespaceSize: Long
    private val __NamespaceCapacity: Long
    private val __NamespaceUtilization: Long
    val LbaDataSize: Int

    init {
        idNamespaceData.clear()
        NamespaceSize = slice(idNamespaceData, 0, 7).long
        __NamespaceCapacity = slice(idNamespaceData, 8, 15).long
        __NamespaceUtilization = slice(idNamespaceData, 16, 23).long
        val formatByte = idNamespaceData[26]
        val lbaFormatNumber = formatByte and 0xF.toByte()
        // The low four bits of byte 26 pick one of 16 four-byte entries from offset 128; format 2
        // reads offset 136, and exponent 9 in bits 16-23 gives 512.
        val lbaFormatOffset = 128 + lbaFormatNumber * 4
        val lbaFormat = slice(idNamespaceData, lbaFormatOffset, lbaFormatOffset + 4).int.toUInt()
        val lbaDataSizePower = (lbaFormat shr 16) and 0xFF.toUInt()
        LbaDataSize = 1 shl lbaDataSizePower.toInt()
    }

}
