/*
 * Reads an NVMe Identify Controller buffer of at least NVME_IDENTIFY_DATA_SIZE bytes, rewinding it
 * first, into a vendor ID and trimmed, printable serial, model and firmware strings at
 * construction; the maximum transfer size is recomputed on each read from byte 77 and the page
 * minimum passed in.
 */
package nvme

import common.DecodeAscii
import common.ReplaceNonPrintableCharacters
import common.getByte
import common.slice
import java.nio.ByteBuffer

class IdControllerData(private val __Data: ByteBuffer, private val __MemoryPageSizeMinimum: Int = 0) {
    val PciVendorId: Long
    private val __PciSubsystemVendorID: Short
    val Model: String
    val Serial: String
    val Firmware: String

    init {
        require(__Data.capacity() >= NVME_IDENTIFY_DATA_SIZE)
        __Data.clear()
        PciVendorId = slice(__Data, 0, 1).short.toUShort().toLong()
        __PciSubsystemVendorID = slice(__Data, 2, 3).short
        Serial = Parse(4u, 23u)
        Model = Parse(24u, 63u)
        Firmware = Parse(64u, 71u)
    }

    private fun Parse(start: UByte, end: UByte): String =
        slice(__Data, start.toInt(), end.toInt()).DecodeAscii().trim().ReplaceNonPrintableCharacters()

    val MaximumDataTransferSizeInBytes: Int
        get() {
            return slice(__Data, 77, 77).getByte().let {
                // Zero selects the fixed maximum; otherwise byte 5 with a 4096-byte page minimum
                // gives 32 * 4096 = 131072.
                if (it == 0.toUByte()) NVME_MAX_TRANSFER_SIZE_IN_BYTES
                else Math.pow(2.0, it.toDouble()).toInt() * __MemoryPageSizeMinimum
            }
        }
}
