package Common;

import java.nio.ByteBuffer;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

//zlib calls of the EWF reader (zlib's return codes) and the random fill of DoD/Gost erasing
public final class Native {
    private static final int ADLER_BASE = 65521;
    private static final int Z_DATA_ERROR = -3;
    private static final int Z_BUF_ERROR = -5;

    public static int ZlibCompressBound(int length) {
        return length + (length >> 12) + (length >> 14) + (length >> 25) + 13;
    }

    public static int ZlibAdler32(int adler, ByteBuffer buffer, int offset, int length) {
        int a = adler & 0xFFFF;
        int b = adler >>> 16;
        for (int i = offset; i < offset + length; i++) {
            a = (a + (buffer.get(i) & 0xFF)) % ADLER_BASE;
            b = (b + a) % ADLER_BASE;
        }
        return (b << 16) | a;
    }

    //Offsets are into the buffers' memory, whatever their position and limit; returns the uncompressed length or a negative zlib error code
    public static int ZlibUncompress(ByteBuffer dst, int dstOffset, int dstLength, ByteBuffer src, int srcOffset, int srcLength) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(src.duplicate().clear().slice(srcOffset, srcLength));
            int length = inflater.inflate(dst.duplicate().clear().slice(dstOffset, dstLength));
            if (inflater.finished()) {
                return length;
            }
            return (length == dstLength) ? Z_BUF_ERROR : Z_DATA_ERROR;
        } catch (DataFormatException e) {
            return Z_DATA_ERROR;
        } finally {
            inflater.end();
        }
    }

    public static void FillRandomly(ByteBuffer buffer, int length) {
        byte[] bytes = new byte[length];
        ThreadLocalRandom.current().nextBytes(bytes);
        buffer.put(0, bytes);
    }
}
