/*
 * Builds E01 images in memory, byte by byte, and checks that EWFImageReadable reads back the media
 * they hold. BuildSegment lays out a header, then volume, sectors and table sections, then a
 * closing section, and each section descriptor points to the next one by its absolute offset.
 * Store and StoreChunks supply each chunk either zlib-compressed or followed by its Adler-32, and
 * the table marks compressed chunks in bit 31. Readable serves any byte array as an IReadable, and
 * Open wraps it in EWFImageReadable; EWFImageFileTest reuses BuildE01 and Readable.
 */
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
    /**
     * Two and a half chunks: 2560 bytes or 5 sectors, so the last chunk is a short one of 512
     * bytes.
     */
    private static final byte[] MEDIA = new byte[2 * CHUNK + 512];

    static {
        // i % 253 plus one per 512-byte sector gives a pattern that repeats neither per sector nor
        // per chunk, so a chunk or sector read from the wrong place does not match.
        for (int i = 0; i < MEDIA.length; i++) {
            MEDIA[i] = (byte) (i % 253 + i / 512);
        }
    }

    private static ByteBuffer LE(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The Adler-32 of the first length bytes, cast to int so it can be written as four
     * little-endian bytes.
     */
    private static int Adler(byte[] bytes, int length) {
        Adler32 adler = new Adler32();
        adler.update(bytes, 0, length);
        return (int) adler.getValue();
    }

    /**
     * Writes the whole backing array of part, then its Adler-32 over part.capacity() bytes, so
     * part must be a heap buffer whose array is exactly its capacity, as LE returns.
     */
    private static void PutWithAdler(ByteBuffer e01, ByteBuffer part) {
        e01.put(part.array()).putInt(Adler(part.array(), part.capacity()));
    }

    /**
     * Writes a 72-byte descriptor and its checksum, 76 bytes in all. Offset 16 holds the next
     * section's absolute offset: the descriptor's start plus 76 plus the body. Offset 24 holds the
     * section size including the descriptor. For example, the volume descriptor starts at 13, so
     * its next offset is 13 + 76 + 28 = 117.
     */
    private static void PutSection(ByteBuffer e01, String type, int bodyLength) {
        ByteBuffer descriptor = LE(72).put(type.getBytes(StandardCharsets.US_ASCII))
                .putLong(16, e01.position() + 76 + bodyLength).putLong(24, 76 + bodyLength);
        PutWithAdler(e01, descriptor);
    }

    //A chunk as a sectors section holds it: zlib-compressed, or the data and its Adler-32
    private static byte[] Store(byte[] chunk, boolean compressed) {
        if (!compressed) {
            return LE(chunk.length + 4).put(chunk).putInt(Adler(chunk, chunk.length)).array();
        }
        // A Deflater with default settings writes the zlib format, with its header and trailing
        // Adler-32. The output array has 64 bytes of room beyond the input for data that does not
        // shrink, and copyOf trims it to the count that deflate returns.
        Deflater deflater = new Deflater();
        deflater.setInput(chunk);
        deflater.finish();
        byte[] out = new byte[chunk.length + 64];
        return Arrays.copyOf(out, deflater.deflate(out));
    }

    //One segment file (header, volume, sectors, table, then `last`: done or next, pointing at itself) of a media of
    //`sectors` sectors in chunks of `chunk` bytes, holding the stored chunks given
    private static byte[] BuildSegment(int chunk, long sectors, String last, byte[][] stored, boolean[] compressed) {
        // The offset of the first chunk: the 13-byte header, the 76-byte volume descriptor, the
        // 24-byte volume body plus its checksum (28), and the 76-byte sectors descriptor, so 193.
        int sectorsData = 13 + 76 + 28 + 76;
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        ByteBuffer table = LE(4 * stored.length);
        for (int i = 0; i < stored.length; i++) {
            // Each table entry is the chunk's offset from the file start, with bit 31 set when the
            // chunk is compressed. For example, after a 500-byte chunk 0, chunk 1 gets 193 + 500 =
            // 693.
            table.putInt((sectorsData + chunks.size()) | (compressed[i] ? 0x80000000 : 0));
            chunks.writeBytes(stored[i]);
        }

        // The exact file size: the data before the chunks, the chunks, the table descriptor, the
        // 20-byte table header and its checksum, the entries and their checksum, and the closing
        // 76-byte descriptor.
        ByteBuffer e01 = LE(sectorsData + chunks.size() + 76 + 24 + table.capacity() + 4 + 76);
        e01.put(new byte[] {'E', 'V', 'F', 9, 0x0D, 0x0A, (byte) 0xFF, 0, 1, 1, 0, 0, 0});
        PutSection(e01, "volume", 28);
        // The volume body is an int 1, the chunk count rounded up, the sectors per chunk, 512
        // bytes per sector, and the sector count as a long. For example, 5 sectors in 1024-byte
        // chunks give (2560 + 1023) / 1024 = 3 chunks.
        PutWithAdler(e01, LE(24).putInt(1).putInt((int) ((sectors * 512 + chunk - 1) / chunk)).putInt(chunk / 512).putInt(512).putLong(sectors));
        PutSection(e01, "sectors", chunks.size());
        e01.put(chunks.toByteArray());
        PutSection(e01, "table", 24 + table.capacity() + 4);
        // The table header holds the entry count; its other 16 bytes stay zero.
        PutWithAdler(e01, LE(20).putInt(stored.length));
        PutWithAdler(e01, table);
        PutWithAdler(e01, LE(72).put(last.getBytes(StandardCharsets.US_ASCII)).putLong(16, e01.position()));
        return e01.array();
    }

    //The first `chunks` chunks of the media, zlib-compressed where asked
    private static byte[][] StoreChunks(byte[] media, int chunks, boolean... compressed) {
        byte[][] stored = new byte[chunks][];
        for (int i = 0; i < chunks; i++) {
            stored[i] = Store(Arrays.copyOfRange(media, i * CHUNK, Math.min(media.length, (i + 1) * CHUNK)), compressed[i]);
        }
        return stored;
    }

    //One-segment E01 (header, volume, sectors, table, done) whose chunks are zlib-compressed where asked
    public static byte[] BuildE01(byte[] media, boolean... compressed) {
        // media.length / 512 drops any partial sector. compressed.length sets how many chunks are
        // stored, so fewer flags than the media has chunks leaves the rest out.
        return BuildSegment(CHUNK, media.length / 512, "done", StoreChunks(media, compressed.length, compressed), compressed);
    }

    public static IReadable Readable(byte[] e01) {
        return new IReadable() {
            @Override
            public int Read(ByteBuffer buffer, long offset) {
                // Copies at most the bytes left after offset and returns that count, so a read
                // near the end comes back short.
                int length = Math.min(buffer.remaining(), e01.length - (int) offset);
                buffer.put(e01, (int) offset, length);
                return length;
            }

            @Override
            public long Size() {
                return e01.length;
            }
        };
    }

    static EWFImageReadable Open(byte[] e01) throws Exception {
        return EWFImageReadable.Open(Readable(e01));
    }

    /**
     * Returns the array from index 0 up to the limit, not from the position, so callers pass
     * buffers that start at position 0.
     */
    private static byte[] Read(EWFImageReadable image, ByteBuffer buffer, long offset) throws Exception {
        image.Read(buffer, offset);
        return Arrays.copyOf(buffer.array(), buffer.limit());
    }

    private static void AssertReads(EWFImageReadable image, int offset, int length) throws Exception {
        assertArrayEquals(Arrays.copyOfRange(MEDIA, offset, offset + length), Read(image, ByteBuffer.allocate(length), offset));
    }

    @Test
    void ReadsRawAndCompressedChunksByteForByte() throws Exception {
        // Chunks 0 and 2 are compressed and chunk 1 is raw. The reads cross the chunk borders at
        // 1024 and 2048 and end on the short last chunk, since 2100 + 460 = 2560.
        EWFImageReadable image = Open(BuildE01(MEDIA, true, false, true));
        assertEquals(MEDIA.length, image.Size());
        AssertReads(image, 0, MEDIA.length);
        AssertReads(image, 100, 200);
        AssertReads(image, 1000, 100);
        AssertReads(image, 2000, 100);
        AssertReads(image, 2100, 460);

        // The buffer is 8 bytes longer than its limit and pre-filled with 0x77, so the last check
        // proves that reading the raw chunk writes nothing past the limit.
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
        // A read that starts at the end, and one that starts 100 bytes before it but asks for 512,
        // must both throw rather than return short.
        assertThrows(EWFDataError.class, () -> image.Read(ByteBuffer.allocate(10), MEDIA.length));
        assertThrows(EWFDataError.class, () -> image.Read(ByteBuffer.allocate(512), MEDIA.length - 100));
    }

    @Test
    void OpensTheFirstSegmentOfATwoSegmentImage() throws Exception {
        boolean[] compressed = {true, false};
        // With a closing section of type next, the expected size is the two chunks this segment
        // holds, 2048 bytes, not the 2560 that its volume section states.
        EWFImageReadable image = Open(BuildSegment(CHUNK, MEDIA.length / 512, "next", StoreChunks(MEDIA, 2, compressed), compressed));
        assertEquals(2 * CHUNK, image.Size());
        AssertReads(image, 0, 2 * CHUNK);
    }

    @Test
    void TablesOverTwoGibibytesKeepTheirSize() throws Exception {
        // 257 chunks of 8 MiB make 2056 MiB, more than an int can hold, yet Size must report the
        // full 257 * 8 MiB. Every entry shares one compressed all-zero chunk, so the file stays
        // small.
        int chunk = 8 << 20;
        byte[][] stored = new byte[257][];
        boolean[] compressed = new boolean[stored.length];
        Arrays.fill(stored, Store(new byte[chunk], true));
        Arrays.fill(compressed, true);
        EWFImageReadable image = Open(BuildSegment(chunk, 257L * chunk / 512, "done", stored, compressed));
        assertEquals(257L * chunk, image.Size());
        assertArrayEquals(new byte[512], Read(image, ByteBuffer.allocate(512), image.Size() - 512));
    }

    @Test
    void ReadCompressedLeavesTheChunkFromTheBuffersPosition() throws Exception {
        byte[] stored = Store(Arrays.copyOf(MEDIA, CHUNK), true);
        // The chunk is read straight from its stored bytes, with buffers sized for one chunk
        // before ReadCompressed is called.
        EWFFileIo io = new EWFFileIo(Readable(stored));
        io.InitializeBuffers(CHUNK);
        // The destination starts at position 100. The call must return CHUNK, leave the position
        // at 100, and put the decompressed chunk between the position and the limit.
        ByteBuffer dst = ByteBuffer.allocate(100 + CHUNK).position(100);
        assertEquals(CHUNK, io.ReadCompressed(dst, stored.length, 0, CHUNK, false));
        assertEquals(100, dst.position());
        assertArrayEquals(Arrays.copyOf(MEDIA, CHUNK), Arrays.copyOfRange(dst.array(), dst.position(), dst.limit()));
    }
}
