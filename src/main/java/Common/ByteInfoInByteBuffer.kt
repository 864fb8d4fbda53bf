package common

import kotlin.math.min

/**
 * Where a bit range [start] of [count] bits (numbered from the first byte's highest bit) lies in a buffer:
 * the byte it starts in, the bit index in that byte, how many bits that byte holds and how many are left for the next
 */
data class ByteInfoInByteBuffer(val ByteForStart: Int, val BitStart: Int, val Bits: Int, val SecondByteBits: Int) {
    companion object {
        fun Create(start: Int, count: Int): ByteInfoInByteBuffer {
            val bitStart = start % 8
            val bits = min(count, 8 - bitStart)
            return ByteInfoInByteBuffer(start / 8, bitStart, bits, count - bits)
        }
    }
}
