/*
 * Maps each charset constant to an encoder and decoder that replace bad input instead of throwing,
 * keeps one shared encoder and decoder per constant, and encodes strings into direct byte buffers
 * through the shared encoders.
 */
package common

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharsetDecoder
import java.nio.charset.CharsetEncoder
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

enum class TalvodorCharset {
    UTF8,
    UTF16,
    UTF16LE,
    UTF16BE,
    ASCII,
    ExtendedASCII;

    fun CharsetEncoder(): CharsetEncoder =
        when (this) {
            UTF8 -> Charsets.UTF_8.newEncoder()
            UTF16 -> Charsets.UTF_16.newEncoder()
            UTF16LE -> Charsets.UTF_16LE.newEncoder()
            UTF16BE -> Charsets.UTF_16BE.newEncoder()
            ASCII -> Charsets.US_ASCII.newEncoder()
            ExtendedASCII -> Charsets.ISO_8859_1.newEncoder()
        }.onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);

    fun CharsetDecoder(): CharsetDecoder =
        when (this) {
            UTF8 -> Charsets.UTF_8.newDecoder()
            UTF16 -> Charsets.UTF_16.newDecoder()
            UTF16LE -> Charsets.UTF_16LE.newDecoder()
            UTF16BE -> Charsets.UTF_16BE.newDecoder()
            ASCII -> Charsets.US_ASCII.newDecoder()
            ExtendedASCII -> Charsets.ISO_8859_1.newDecoder()
        }.onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);

    companion object {
        val Count: Int = values().count()
        /**
         * Built from values() in declaration order, so a constant's ordinal indexes its own
         * encoder; every caller shares these instances.
         */
        val Encoders: List<CharsetEncoder> = values().map { it.CharsetEncoder() }
        val Decoders: List<CharsetDecoder> = values().map { it.CharsetDecoder() }
    }
}

/**
 * Encoders keep state between calls and these are shared, so each use locks on the encoder itself.
 */
fun String.Encode(encoder: CharsetEncoder): ByteBuffer = synchronized(encoder) {
    // Capacity is an upper bound: "abc" under UTF-8, at most 3 bytes per char, reserves 9 bytes.
    ByteBuffer.allocateDirect((this.length * encoder.maxBytesPerChar()).toInt()).let { result ->
        val cr = encoder.reset().encode(CharBuffer.wrap(this), result, true)
        if (cr.isError) cr.throwException()
        encoder.flush(result)
        // Sets the limit to the bytes written and the position to 0 so the caller can read them.
        result.flip()

       result
    }
}

fun String.Encode(c: TalvodorCharset): ByteBuffer = this.Encode(TalvodorCharset.Encoders[c.ordinal])
