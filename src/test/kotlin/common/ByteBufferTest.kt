/*
 * Tests the ByteBuffer extension helpers: NVMe identify parsing from zeroed little-endian buffers,
 * unsigned reads by absolute index and at the position, bit tests and bit ranges spanning bytes,
 * and fills that stop at the limit without moving the position.
 */
package common

import nvme.IdControllerData
import nvme.IdNamespaceData
import nvme.NVME_IDENTIFY_DATA_SIZE
import nvme.NvmeRWControlFlags
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer

class ByteBufferTest {
    /**
     * A direct buffer starts zeroed, so every field the test does not write reads as zero.
     */
    private fun IdentifyBuffer() = ByteBuffer.allocateDirect(NVME_IDENTIFY_DATA_SIZE).ToLittleEndian()

    @Test
    fun SliceEndIsInclusiveInIdentifyParsing() {
        val controller = IdentifyBuffer()
        // The serial fills its whole 20-byte field from offset 4, so its last character is kept
        // only if the slice end is inclusive.
        controller.position(4); controller.put("SERIAL-0123456789ABC".toByteArray())
        // The model is padded with spaces to its 40 bytes, and it holds a control character; only
        // "MODEL" must survive the parse.
        controller.position(24); controller.put("MODEL\u0001".padEnd(40).toByteArray())
        // Byte 77 set to 3 gives 2^3 pages of the 4096 passed in, so 8 × 4096.
        controller.put(77, 3)
        val data = IdControllerData(controller, 4096)
        assertEquals("SERIAL-0123456789ABC", data.Serial)
        assertEquals("MODEL", data.Model)
        assertEquals(8 * 4096, data.MaximumDataTransferSizeInBytes)

        val namespace = IdentifyBuffer()
        namespace.putLong(0, 0x1_0000_0001L)
        namespace.put(26, 1)
        namespace.putInt(128 + 4, 12 shl 16)
        val ns = IdNamespaceData(namespace)
        assertEquals(0x1_0000_0001L, ns.NamespaceSize)
        assertEquals(4096, ns.LbaDataSize)
    }

    @Test
    fun LittleEndianUnsignedReads() {
        // Bytes FE FF 80 FF FF FF: uShort(0) gives 0xFFFE, uInt(2) gives 0xFFFFFF80, and the
        // relative reads then take FE and FF 80. Position 3 shows that the indexed reads did not
        // move it.
        val buffer = byteBufferOf(0xFE.toByte(), 0xFF.toByte(), 0x80.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()).ToLittleEndian()
        assertEquals(0xFFFEu.toUShort(), buffer.uShort(0))
        assertEquals(0xFFFF_FF80u, buffer.uInt(2))
        assertEquals(0xFEu.toUByte(), buffer.getByte())
        assertEquals(0x80FFu.toUShort(), buffer.getUShort())
        assertEquals(3, buffer.position())
    }

    @Test
    fun BitChecksAndRanges() {
        assertTrue(0x80.toByte().CheckBit(7))
        assertFalse(0x7F.toByte().CheckBit(7))
        assertEquals(0x8000.toShort(), NvmeRWControlFlags.LimitedRetry.Flag)
        // Bits are counted from the most significant bit of the first byte: 00000111 10100000 from
        // bit 6 for 5 bits gives 11101, and from bit 5 for 9 bits gives 111101000.
        val bits = byteBufferOf(0b0000_0111.toByte(), 0b1010_0000.toByte())
        assertEquals(0b11101u.toUByte(), bits.BitRangeInUByte(6, 5))
        assertEquals(0b1_1110_1000uL, bits.BitRangeInULong(5, 9))
    }

    @Test
    fun FillsReachTheLimitAndKeepThePosition() {
        val buffer = byteBufferOf(1, 2, 3, 4)
        buffer.position(2)
        // Zeros from position 2 up to the limit; Fill(1, 4, 9) then writes indices 1 to 3 only.
        buffer.FillZeros()
        assertEquals(listOf<Byte>(1, 2, 0, 0), (0 until 4).map { buffer[it] })
        buffer.Fill(1, 4, 9)
        assertEquals(listOf<Byte>(1, 9, 9, 9), (0 until 4).map { buffer[it] })
        assertEquals(2, buffer.position())
    }
}
