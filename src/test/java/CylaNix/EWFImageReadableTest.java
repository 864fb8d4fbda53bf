package CylaNix;

import static org.junit.jupiter.api.Assertions.*;

import Common.IReadable;

import RalriTix.Runtime.EWFDataError;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.Deflater;
import org.junit.jupiter.api.Test;

public class EWFImageReadableTest {
    private static final int CHUNK = 1024;
    private static final byte[] MEDIA = new byte[2 * CHUNK + 512];

    static {
        for (int i = 0; i < MEDIA.length; i++) {
            MEDIA[i] = (byte) (i % 253 + i / 512);
        }
    }

    private static ByteBuffer LE(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int Adler(byte[] bytes, int length) {
        Adler32 adler = new Adler32();
        adler.update(bytes, 0, length);
        return (int) adler.getValue();
    }

    private static void PutWithAdler(ByteBuffer e01, ByteBuffer part) {
        e01.put(part.array()).putInt(Adler(part.array(), part.capacity()));
    }

    private static void PutSection(ByteBuffer e01, String type, int bodyLength) {
        ByteBuffer descriptor = LE(72).put(type.getBytes(StandardCharsets.US_ASCII))
                .putLong(16, e01.position() + 76 + bodyLength).putLong(24, 76 + bodyLength);
        PutWithAdler(e01, descriptor);
    }

    //One-segment E01 (header, volume, sectors, table, done) whose chunks are zlib-compressed where asked
    public static byte[] BuildE01(byte[] media, boolean... compressed) {
        int sectorsData = 13 + 76 + 28 + 76;
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        ByteBuffer table = LE(4 * compressed.length);
        for (int i = 0; i < compressed.length; i++) {
            byte[] chunk = Arrays.copyOfRange(media, i * CHUNK, Math.min(media.length, (i + 1) * CHUNK));
            table.putInt((sectorsData + chunks.size()) | (compressed[i] ? 0x80000000 : 0));
            if (compressed[i]) {
                Deflater deflater = new Deflater();
                deflater.setInput(chunk);
                deflater.finish();
                byte[] out = new byte[chunk.length + 64];
                chunks.write(out, 0, deflater.deflate(out));
            } else {
                chunks.writeBytes(chunk);
                chunks.writeBytes(LE(4).putInt(Adler(chunk, chunk.length)).array());
            }
        }

        ByteBuffer e01 = LE(sectorsData + chunks.size() + 76 + 24 + table.capacity() + 4 + 76);
        e01.put(new byte[] {'E', 'V', 'F', 9, 0x0D, 0x0A, (byte) 0xFF, 0, 1, 1, 0, 0, 0});
        PutSection(e01, "volume", 28);
        PutWithAdler(e01, LE(24).putInt(1).putInt(compressed.length).putInt(CHUNK / 512).putInt(512).putLong(media.length / 512));
        PutSection(e01, "sectors", chunks.size());
        e01.put(chunks.toByteArray());
        PutSection(e01, "table", 24 + table.capacity() + 4);
        PutWithAdler(e01, LE(20).putInt(compressed.length));
        PutWithAdler(e01, table);
        PutSection(e01, "done", 0);
        return e01.array();
    }

    static EWFImageReadable Open(byte[] e01) throws Exception {
        return EWFImageReadable.Open(new IReadable() {
            @Override
            public int Read(ByteBuffer buffer, long offset) {
                int length = Math.min(buffer.remaining(), e01.length - (int) offset);
                buffer.put(e01, (int) offset, length);
                return length;
            }

            @Override
            public long Size() {
                return e01.length;
            }
        });
    }

    private static byte[] Read(EWFImageReadable image, ByteBuffer buffer, long offset) throws Exception {
        image.Read(buffer, offset);
        return Arrays.copyOf(buffer.array(), buffer.limit());
    }

    private static void AssertReads(EWFImageReadable image, int offset, int length) throws Exception {
        assertArrayEquals(Arrays.copyOfRange(MEDIA, offset, offset + length), Read(image, ByteBuffer.allocate(length), offset));
    }

    @Test
    void ReadsRawAndCompressedChunksByteForByte() throws Exception {
        EWFImageReadable image = Open(BuildE01(MEDIA, true, false, true));
        assertEquals(MEDIA.length, image.Size());
        AssertReads(image, 0, MEDIA.length);
        AssertReads(image, 100, 200);
        AssertReads(image, 1000, 100);
        AssertReads(image, 2000, 100);
        AssertReads(image, 2100, 460);

        ByteBuffer wholeRawChunk = ByteBuffer.allocate(CHUNK + 8);
        Arrays.fill(wholeRawChunk.array(), (byte) 0x77);
        wholeRawChunk.limit(CHUNK);
        assertArrayEquals(Arrays.copyOfRange(MEDIA, CHUNK, 2 * CHUNK), Read(image, wholeRawChunk, CHUNK));
        assertArrayEquals(new byte[] {0x77, 0x77, 0x77, 0x77}, Arrays.copyOfRange(wholeRawChunk.array(), CHUNK, CHUNK + 4));
    }

    @Test
    void ReadsAtOrPastTheEndFail() throws Exception {
        EWFImageReadable image = Open(BuildE01(MEDIA, false, false, false));
        AssertReads(image, 0, MEDIA.length);
        assertThrows(EWFDataError.class, () -> image.Read(ByteBuffer.allocate(10), MEDIA.length));
        assertThrows(EWFDataError.class, () -> image.Read(ByteBuffer.allocate(512), MEDIA.length - 100));
    }
}
