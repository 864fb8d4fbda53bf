package common

internal object ByteBufferDecodeHexClosure : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
