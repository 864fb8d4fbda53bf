package common

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CharsetDecoder
import java.util.Random
import kotlin.math.min

/**
 * Returns the remaining contents of this buffer as an array of chars using the old ASCII code. The
 * buffer is _not_ flipped, so the limit should be set correctly before calling this function.
 */
fun ByteBuffer.charArray(size: Int = remaining()) = String(byteArray(size), Charsets.US_ASCII).toCharArray()


/**
 * Returns array of bytes
 */
fun ByteBuffer.byteArray(nFirst: Int = remaining()): ByteArray = ByteArray(nFirst).apply { get(this) }

/**
 * Default sizes round down, so a trailing partial element stays unread.
 */
fun ByteBuffer.uByteArray(size: Int = remaining()) = UByteArray(size) { uByte }

/**
 * Reads n=[size] of sequentially shorts
 */
fun ByteBuffer.shortArray(size: Int = remaining() / 2): ShortArray = ShortArray(size) { getShort() }

fun ByteBuffer.uShortArray(size: Int = remaining() / 2) = UShortArray(size) { uShort }


/**
 * Reads n=[size] of sequentially ints
 */
fun ByteBuffer.intArray(size: Int = remaining() / 4): IntArray = IntArray(size) { getInt() }

fun ByteBuffer.uIntArray(size: Int = remaining() / 4) = UIntArray(size) { uInt }

/**
 * Reads n=[size] of sequentially longs
 */
fun ByteBuffer.longArray(size: Int = remaining() / 8): LongArray = LongArray(size) { getLong() }

fun ByteBuffer.uLongArray(size: Int = remaining() / 8) = ULongArray(size) { uLong }


fun ByteBuffer.putUByte(uByte: UByte) = put(uByte.toByte())

fun ByteBuffer.putUShort(uShort: UShort) = putShort(uShort.toShort())

fun ByteBuffer.putUInt(uInt: UInt) = putInt(uInt.toInt())

fun ByteBuffer.putULong(uLong: ULong) = putLong(uLong.toLong())




val ByteBuffer.byte get() = get()
val ByteBuffer.uByte get() = byte.toUByte()
val ByteBuffer.uShort get() = getShort().toUShort()
val ByteBuffer.uInt get() = getInt().toUInt()
val ByteBuffer.uLong get() = getLong().toULong()

/**
 * JvmName is required because the JVM getters of the byte and uShort properties already take these
 * signatures.
 */
@JvmName("getUByteRelative") fun ByteBuffer.getByte(): UByte = uByte
@JvmName("getUShortRelative") fun ByteBuffer.getUShort(): UShort = uShort

fun ByteBuffer.uByte(index: Int) = get(index).toUByte()
fun ByteBuffer.uShort(index: Int) = getShort(index).toUShort()
fun ByteBuffer.uInt(index: Int) = getInt(index).toUInt()
fun ByteBuffer.uLong(index: Int) = getLong(index).toULong()

val ByteBuffer.UUID get() = UUIDfromGuidBytes(byteArray(16))


/**
 * Gets n=length bytes from offset. The position of this buffer is moved past them and its limit is reset to capacity
 */
fun ByteBuffer.getSubBuffer(offset: Int = position(), length: Int): ByteBuffer {
    position(offset)
    limit(offset + length)
    return smartSlice().also {
        position(offset + length); limit(capacity())
    }
}

/**
 * Gets string from buffer of max length of len. If no length is provided, then all remaining bytes will be put in string
 */
fun ByteBuffer.getString(len: Int = limit() - position()): String {
    // Decoding consumes the len bytes, so only the limit is restored and the position ends after
    // them.
    val lim = limit()
    limit(position() + len)
    return DecodeAscii().apply { limit(lim) }
}


/**
 * Skips some amount of bytes
 */
fun ByteBuffer.skip(bytes: Int): ByteBuffer = position(position() + bytes)

/**
 * Returns buffer with little endian mode
 */
fun ByteBuffer.ToLittleEndian(): ByteBuffer = order(ByteOrder.LITTLE_ENDIAN)

/**
 * Returns true if buffer is in little endian mode
 */
fun ByteBuffer.IsLittleEndian() = order() == ByteOrder.LITTLE_ENDIAN

/**
 * Returns this buffer if it spans from 0 to its capacity, otherwise a slice keeping the byte order
 */
fun ByteBuffer.smartSlice(): ByteBuffer = if (limit() == capacity() && position() == 0) this else slice().order(order())

/**
 * Dumps nFirst bytes as array string with separator (',' by default)
 */
fun ByteBuffer.StringDump(nFirst: Int = remaining(), separator: CharSequence = ","): String {
    val pos = position()
    val lim = limit()
    limit(position() + nFirst)
    val array = ByteArray(nFirst)
    get(array)
    position(pos)
    limit(lim)

    return array.joinToString(separator)
}

/**
 * Writes zeros from the current position up to index [n]; the position is restored afterwards
 */
fun ByteBuffer.FillZeros(n: Int = limit()): ByteBuffer {
    // Writes n minus position zeros, none when n is at or below the position.
    require(n <= limit())
    val pos = position()
    var i = pos
    while (i < n) {
        this.put(0)
        i++
    }

    position(pos)
    return this
}

fun ByteBuffer.FillRandom(random: Random = Random()): ByteBuffer {
    val pos = position()
    val bytes = ByteArray(remaining())
    random.nextBytes(bytes)
    put(bytes)
    position(pos)
    return this
}

fun ByteBuffer.Fill(bytes: ByteArray): ByteBuffer {
    val pos = position()
    // The last copy is cut short; 10 bytes with a 4-byte pattern are written as 4, 4 and 2. An
    // empty pattern gives step 0, which throws.
    for (i in (pos until limit()) step bytes.size) {
        put(bytes, 0, min(bytes.size, limit() - i))
    }
    position(pos)
    return this
}

fun ByteBuffer.Fill(b: Byte): ByteBuffer {
    val pos = position()
    for (i in (pos until limit())) {
        put(b)
    }
    position(pos)
    return this
}

/**
 * Fills whole array from position to limit with bytes of the passed [srcBuffer]
 */
fun ByteBuffer.Fill(srcBuffer: ByteBuffer): ByteBuffer {
    val pos = position()
    for (i in (pos until limit()) step srcBuffer.capacity()) {
        // The source is rewound on every round and cut to the space left so the last put cannot
        // overflow; its position and limit stay changed.
        srcBuffer.clear()
        if (remaining() < srcBuffer.capacity()) {
            srcBuffer.limit(remaining())
        }
        this.put(srcBuffer)
    }
    position(pos)
    return this
}

/**
 * Fills array from start inclusive to end exclusive with [value]
 */
fun ByteBuffer.Fill(startOffset: Int, endOffset: Int, value: Byte): ByteBuffer {
    // A range outside the capacity or an empty range writes nothing.
    if (startOffset < capacity() && endOffset <= capacity() && startOffset < endOffset) {
        val pos = position()
        this.position(startOffset)
        while (position() < endOffset) this.put(value)
        this.position(pos)
    }
    return this
}

fun ByteBuffer.Copy(): ByteBuffer {
    val pos = position()
    // put advances the source, so its position is restored; the copy is readable from 0 and is
    // always big-endian.
    return ByteBuffer.allocateDirect(remaining()).apply { put(this@Copy); clear(); this@Copy.position(pos) }
}

/**
 * If all bytes are 0
 */
val ByteBuffer.IsZeroBuffer get() = (position() until limit()).all { this[it] == 0.toByte() }


fun Buffer.slice(): ByteBuffer = (this as ByteBuffer).slice()


fun slice(buffer: ByteBuffer, startPosition: Int, endPositionInclusive: Int): ByteBuffer = with(buffer) {
    val curPosition = position()
    val curLimit = limit()
    // clear() comes first so the new position and limit are not rejected by the current limit;
    // start 2 and end 5 give a 4-byte slice.
    return clear()
        //end inclusive, slice exclusive
        .position(startPosition).limit(endPositionInclusive + 1).slice().order(order())
        .also { clear().position(curPosition).limit(curLimit) }
}


fun byteBufferOf(vararg elements: Byte): ByteBuffer = ByteBuffer.wrap(elements)
fun byteBufferOf(vararg elements: UByte): ByteBuffer = ByteBuffer.wrap(elements.map { it.toByte() }.toByteArray())


/**
 * Callers pass shared decoders and a CharsetDecoder keeps state while decoding, so calls on the
 * same decoder are serialized; this consumes all remaining bytes.
 */
fun ByteBuffer.Decode(decoder: CharsetDecoder): String = synchronized(decoder) {
    decoder.decode(this).toString()
}

fun ByteBuffer.Decode(c: TalvodorCharset) = Decode(TalvodorCharset.Decoders[c.ordinal])

fun String.EncodeAscii(): ByteBuffer  = Encode(TalvodorCharset.Encoders[TalvodorCharset.ASCII.ordinal])
fun String.EncodeHex(): ByteArray = ByteArray(length / 2).apply {
    for (i in this@EncodeHex.indices step 2) {
        // Two hex digits make one byte, high nibble first, so "1f" gives 31; an odd length throws
        // on the final character.
        this@apply[i / 2] = ((Character.digit(this@EncodeHex[i], 16) shl 4) + Character.digit(this@EncodeHex[i + 1], 16)).toByte()
    }
}

/**
 * A negative byte formats as its unsigned value, so -1 gives "ff".
 */
fun ByteArray.DecodeHex(separator:String="") = joinToString(separator) { "%02x".format(it) }
fun ByteBuffer.DecodeHex(separator:String="") = byteArray().DecodeHex(separator)

fun ByteBuffer.DecodeAscii() = Decode(TalvodorCharset.Decoders[TalvodorCharset.ASCII.ordinal])


/**
 * Returns range of 8 bits from index (assumed as 0) [start] with [count] bits
 * @return range in UByte
 *
 * assume that bits - [ 11111 111 ] --- [0][1][2][3][4] [5][6][7] in bits numbers
 * if [start] = 5 and [count] = 3, then bits to return is in range indexes [5][6][7]
 * if [start] = 5 and [count] = 5, then bits to return is range ones [4]
 */
fun ByteBuffer.BitRangeInUByte(start: Int, count: Int): UByte {
    val size = CheckStartAndCount(UByte.SIZE_BITS, start, count, limit())
    val originalOrder = order()
    order(ByteOrder.BIG_ENDIAN)
    val (byteForStart, bitStart, bits, secondByteBits) = ByteInfoInByteBuffer.Create(start, count)


    // When the range crosses into the next byte, the first part moves up by secondByteBits and the
    // next byte's bits fill the bottom; 0b101 and 0b11 with secondByteBits 2 give 0b10111.
    val result = if (secondByteBits > 0) {
        val i = extractRange(size, byteForStart, bitStart, bits)
        val j = extractRange(size, byteForStart + 1, 0, secondByteBits)
        (i.toUInt() shl secondByteBits).toUByte() or j
    } else {
        extractRange(size, byteForStart, bitStart, bits)
    }
    order(originalOrder)
    return result
}


/**
 * Reads range startByte.bitStart up to count length and return ULong number
 */
fun ByteBuffer.BitRangeInULong(start: Int, count: Int): ULong {
    CheckStartAndCount(ULong.SIZE_BITS, start, count, limit())

    val bitsInByte = 8

    val (firstByte, firstBitIndexInByte, bitsInFirstByte) = ByteInfoInByteBuffer.Create(start,count)
    //extract from first byte could be less than 8 bits
    val firstByteData = BitRangeInUByte(firstByte * bitsInByte + firstBitIndexInByte, bitsInFirstByte)


    // The count is split into leading bits, whole bytes and trailing bits; count 20 with 3 leading
    // bits gives 2 whole bytes and 1 trailing bit.
    val wholeBytesCount = (count - bitsInFirstByte) / bitsInByte
    val wholeBytesBitsCount = wholeBytesCount * bitsInByte
    val dataBytes = (0 until wholeBytesCount).map { i ->
        //byteNumber + 1 cuz first byte is taken
        val byteNumber = firstByte + 1 + i
        BitRangeInUByte(byteNumber * bitsInByte, bitsInByte)
    }


    val bitsInLastByte = count - bitsInFirstByte - wholeBytesBitsCount

    //extract from last if needed
    val lastByteData = if (bitsInLastByte > 0) {
        val lastByteNumber = firstByte + wholeBytesCount + 1
        BitRangeInUByte(lastByteNumber * bitsInByte, bitsInLastByte)
    } else {
        0.toUByte()
    }


    //bits from first byte are the highest bits so they should be left shifted to actual position
    val firstByteDataULong = firstByteData.shiftedToULong(wholeBytesCount * bitsInByte + bitsInLastByte)


    // shift all whole bytes to proper positions and OR each to get range
    // Byte buffer operate with bits in order by chain 0 -> 1 -> 2 -> 3 so
    // most important byte is the most left
    val dataBytesValue = dataBytes.reversed().foldIndexed(0uL) { index, acc, byte ->
        acc or byte.shiftedToULong(index * bitsInByte)
    } shl bitsInLastByte

    val lastByteDataULong = lastByteData.toULong()

    // The leading bits sit highest, the whole bytes below them and the trailing bits lowest; with
    // the split above, the leading bits are shifted by 17 and the whole bytes fill bits 16 down to
    // 1.
    return firstByteDataULong or dataBytesValue or lastByteDataULong

}

private fun CheckStartAndCount(size: Int, start: Int, count: Int, limit: Int): Int {
    require((start + count) / size <= limit)
    // Throws IllegalArgumentException when count exceeds the width of the result type.
    require(count <= size)
    return size
}


/*
extension helpers
 */

private fun ByteBuffer.extractRange(size: Int, index: Int, start: Int, count: Int): UByte {
    val uByte = uByte(index)
    // Bits are counted from the most significant end, so this turns start into a shift from the
    // least significant end; with size 8, start 5 and count 3 it gives 0, the lowest three bits.
    val byteBitRangeStart = size - (start + count)
    return uByte.BitRange(byteBitRangeStart, count)
}


private fun UByte.shiftedToULong(bitCount: Int) = this.toULong() shl bitCount
