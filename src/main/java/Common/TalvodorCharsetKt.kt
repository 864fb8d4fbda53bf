@file:JvmName("TalvodorCharsetKt")

package common

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharsetEncoder

fun String.Encode(encoder: CharsetEncoder): ByteBuffer = synchronized(encoder) {
    ByteBuffer.allocateDirect((this.length * encoder.maxBytesPerChar()).toInt()).let { result ->
        val cr = encoder.reset().encode(CharBuffer.wrap(this), result, true)
        if (cr.isError) cr.throwException()
        encoder.flush(result)
        result.flip()

       result
    }
}

fun String.Encode(c: TalvodorCharset): ByteBuffer = this.Encode(TalvodorCharset.Encoders[c.ordinal])
