package common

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
        val Encoders: List<CharsetEncoder> = values().map { it.CharsetEncoder() }
        val Decoders: List<CharsetDecoder> = values().map { it.CharsetDecoder() }
    }
}
