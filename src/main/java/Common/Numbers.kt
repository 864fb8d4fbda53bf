/*
 * Extension helpers for primitive numbers: single-bit tests and edits, width-preserving shifts for
 * Byte and Short, hex and grouped-decimal formatting, epoch-second conversion, rounding to
 * multiples, factorials and half-open ranges. The Msb helpers and TurnBit delegate to the
 * single-bit functions. The BitRange family pulls a bit field from an unsigned value by shifting
 * it right and masking it with a mask parsed from a binary string. The only shared state is the
 * DecimalFormat used by ToUIString.
 */
package common

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.LocalDateTime
import java.util.TimeZone
import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.experimental.or
import kotlin.experimental.xor
import kotlin.math.ceil

const val LONGSIZE: Int = 8
const val INTSIZE: Int = 4
const val SHORTSIZE: Int = 2
const val BYTESIZE: Int = 1
const val INT_MSB: Int = 31

/**
 * Groups digits by three with a comma and keeps at most three fraction digits, so 1234567.5 prints
 * as "1,234,567.5".
 */
private val __UiStringDecimalFormat: DecimalFormat =
    DecimalFormat("###,###,###,###,###,###,###.###", DecimalFormatSymbols().apply { groupingSeparator = ',' } )

/**
 * Uses the default locale, so 1.5.decimalDigits(2) gives "1.50" only where the locale's decimal
 * separator is a dot.
 */
fun Double.decimalDigits(digits: Int): String = "%.${digits}f".format(this)

fun Double.ceilToInt(): Int {
    require(!this.isNaN())
    return ceil(this).toInt()
}

fun Long.toULongStrict() = when (this < 0) {
    true -> throw IllegalArgumentException("Failed requirement.")
    false -> this.toULong()
}

@Deprecated("Use unsigned types.")
fun Byte.ToUnsigned(): Int  = toInt() and 0xFF

@Deprecated("Use unsigned types.")
fun Byte.ToULong(): Long = toLong() and 0xFF

@Deprecated("Use unsigned types.")
fun Short.ToUnsigned(): Int = toInt() and 0xFFFF

@Deprecated("Use unsigned types.")
fun Int.ToUnsigned(): Long = toLong() and 0xFFFFFFFF

/**
 * Shifts run on Int and keep the low 16 bits, so 0x4000 shl 2 yields 0, and a negative Short is
 * sign-extended before shr.
 */
infix fun Short.shl(count: Int): Short = ((toInt() shl  count) and 0xFFFF).toShort()
infix fun Short.shr(count: Int): Short = ((toInt() shr  count) and 0xFFFF).toShort()

infix fun Byte.shr(count: Int): Byte = ((toInt() shr  count) and 0xFF).toByte()
infix fun Byte.shl(count: Int): Byte = ((toInt() shl  count) and 0xFF).toByte()

fun Byte.CheckBit (bit: Int): Boolean = shr(bit).toInt() and 0x1 == 1

/**
 * The mask comes from Byte.shl, so bit 7 gives 0x80 and its inverse 0x7F clears only that bit.
 */
fun Byte.ClearBit (bit: Int): Byte = this and (1.toByte() shl bit).inv()

fun Byte.SetBit (bit: Int): Byte = this or (1.toByte() shl bit)

fun Byte.ToggleBit (bit: Int): Byte = this xor (1.toByte() shl bit)

fun Byte.ToHexString(): String {
    var intHexStr: String = Integer.toHexString(this.toInt())
    // Negative bytes are sign-extended, so only the last two hex digits are kept
    intHexStr = when (intHexStr.length > 2) {
        true ->  intHexStr.substring(intHexStr.length - 2).uppercase()
        false ->  intHexStr.uppercase()
    }
    // No zero padding is added, so 10 becomes "0xA" while -1 becomes "0xFF".
    return "0x$intHexStr"
}

fun Short.CheckBit (bit: Int): Boolean =
    (this and (1.toShort() shl bit)).toInt() != 0x0

fun Int.CheckBit (bit: Int): Boolean =
    this shr bit and 1 == 1

fun Int.ClearBit (bit: Int): Int = this and (1 shl bit).inv()

fun Int.SetBit (bit: Int): Int = this or (1 shl bit)

fun Int.ToggleBit (bit: Int): Int = this xor (1 shl bit)

fun Int.CheckMsb (): Boolean = CheckBit(INT_MSB)

fun Int.ClearMsb (): Int = ClearBit(INT_MSB)

fun Int.SetMsb (): Int = SetBit(INT_MSB)

fun Int.ToggleMsb (): Int = ToggleBit(INT_MSB)

fun Byte.TurnBit (
    state: Boolean,
    bit: Int
): Byte = when (state) {
    true -> SetBit(bit)
    false -> ClearBit(bit)
}

fun Number.ToUIString (): String = __UiStringDecimalFormat.format(this)

/**
 * Reads the receiver as seconds since the epoch and converts it in the JVM default time zone.
 */
fun Long.UnixTimeToLocalDateTime (): LocalDateTime = LocalDateTime.ofInstant(
    Instant.ofEpochSecond(this),
    TimeZone.getDefault().toZoneId()
)

/**
 * Integer division truncates toward zero, so 17 by 5 gives 15 but -17 by 5 gives -15, and a zero
 * divisor throws ArithmeticException.
 */
fun Long.ClosestLessDivisibleBy (divisor: Long): Long = this / divisor * divisor

fun Int.ClosestLessDivisibleBy (divisor: Int): Int = this / divisor * divisor

/**
 * Multiplies 1 through n with reduce, e.g. 5 gives 120; the product wraps silently past 20!.
 */
fun Long.factorial(): Long {
    require(this >= 0)
    return when (this) {
        0L, 1L -> 1L
        else -> (1..this).reduce { a, b -> a * b }
    }
}

/**
 * Same as the Long version, but the Int product wraps past 12!.
 */
fun Int.factorial(): Int {
    require(this >= 0)
    return when (this) {
        0, 1 -> 1
        else -> (1..this).reduce { a, b -> a * b }
    }
}

/**
 * Half-open range of count values starting at the receiver, e.g. 3 count 4 covers 3, 4, 5 and 6.
 */
infix fun Byte.count(count: Byte): IntRange = this until (this + count)

infix fun Int.count(count: Int): IntRange = this until (this + count)

infix fun Long.count(count: Long): LongRange = this until (this + count)

/**
 * Returns size unchanged so callers can validate and take the width in one step.
 */
private fun CheckStartAndCount (
    size: Int,
    start: Int,
    count: Int
): Int {
    require(start >= 0 )
    require(start + count <= size)

    return size
}

// Binary string with the lowest `count` bits set, padded with zeros to `size` digits
private fun CreateMask (
    size: Int,
    count: Int
): String = "0".repeat(size - count) + "1".repeat(count)

/**
 * For 0xABCD with start 4 and count 8, the shift gives 0xABC and the mask 0xFF, giving 0xBC.
 */
fun ULong.BitRange (start: Int, count: Int): ULong {
    val size = CheckStartAndCount(ULong.SIZE_BITS, start, count)
    val shiftedToStart = (this shr start)
    val mask = CreateMask(size, count).toULong(2)
    return shiftedToStart and mask
}

fun UInt.BitRange (start: Int, count: Int): UInt {
    val size = CheckStartAndCount(UInt.SIZE_BITS, start, count)
    val shiftedToStart = (this shr start)
    val mask = CreateMask(size, count).toUInt(2)
    return shiftedToStart and mask
}

fun UShort.BitRange (start: Int, count: Int): UShort {
    val size = CheckStartAndCount(UShort.SIZE_BITS, start, count)
    // Shifting is done as UInt, then truncated back before masking.
    val shiftedToStart = (toUInt() shr start).toUShort()
    val mask = CreateMask(size, count).toUShort(2)
    return shiftedToStart and mask
}

fun UByte.BitRange (start: Int, count: Int): UByte {
    val size = CheckStartAndCount(UByte.SIZE_BITS, start, count)
    val shiftedToStart = (toUInt() shr start).toUByte()
    val mask = CreateMask(size, count).toUByte(2)
    return shiftedToStart and mask
}
