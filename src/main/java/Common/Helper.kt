/*
 * Converts 16 GUID-ordered bytes into a UUID, sleeps without letting an interruption escape, and
 * lets a Pair be destructured as val (a, b) = pair.
 */
package common

import Common.CommonConstants
import Common.TalvodorLogger
import Common.Pair
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Needs 16 bytes; the first three fields are little-endian and get reversed, so leading bytes 04
 * 03 02 01 become 01020304, while the last eight are read as-is.
 */
fun UUIDfromGuidBytes(guidBytes: ByteArray): UUID {
    var bb = ByteBuffer.wrap(guidBytes)
    val first4 = ByteArray(4).also(bb::get).reversed().toByteArray()
    val second2 = ByteArray(2).also(bb::get).reversed().toByteArray()
    val third2 = ByteArray(2).also(bb::get).reversed().toByteArray()
    val lsb = bb.long

    bb = ByteBuffer.wrap(ByteArray(8))
    bb.put(first4).put(second2).put(third2)
    bb.rewind()

    val msb = bb.long

    return UUID(msb, lsb)
}

fun Sleep(ms: Int) {
    try {
        Thread.sleep(ms.toLong())
    } catch (ex: InterruptedException) {
        TalvodorLogger.WriteError(ex)
        // Re-sets the interrupt flag that catching cleared, so callers can still see the
        // interrupt.
        Thread.currentThread().interrupt()
    }
}

fun Sleep(ms: Double) {
    try {
        val miliSeconds = ms.toLong()
        // The fraction becomes nanoseconds: 2.5 sleeps 2 ms plus half of NANOSECS_IN_MS ns.
        val nanoSeconds = (ms - miliSeconds) * CommonConstants.NANOSECS_IN_MS
        Thread.sleep(miliSeconds, nanoSeconds.toInt())
    } catch (ex: InterruptedException) {
        TalvodorLogger.WriteError(ex)
        Thread.currentThread().interrupt()
    }
}

fun Sleep(ms: Long) {
    try {
        Thread.sleep(ms)
    } catch (ex: InterruptedException) {
        TalvodorLogger.WriteError(ex)
        Thread.currentThread().interrupt()
    }
}

operator fun <F, S> Pair<F, S>.component1(): F = this.GetFirst()
operator fun <F, S> Pair<F, S>.component2(): S = this.GetSecond()
