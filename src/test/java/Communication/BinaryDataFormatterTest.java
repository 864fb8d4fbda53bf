/*
 * Tests BinaryDataFormatter's tagged format: written values read back, hand-built bytes fed to
 * Read, bare numbers from Serialize, counts beyond the bytes left, and objects rebuilt with
 * ToObject. RoundTrip also checks that Read consumes exactly what Write produced.
 */
package Communication;

import static org.junit.jupiter.api.Assertions.*;

import Common.Block;
import Common.Enums.DiskResult;

import java.math.BigDecimal;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class BinaryDataFormatterTest {
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();

    private Object RoundTrip(Object value) {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        __Formatter.Write(buffer, value);
        // flip makes the written bytes readable; nothing left after Read means writer and reader
        // agree on length.
        buffer.flip();
        Object result = __Formatter.Read(buffer);
        assertFalse(buffer.hasRemaining());
        return result;
    }

    @Test
    void EveryFieldTypeRoundTrips() {
        UUID guid = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
        for (Object value : List.of(42, (byte) -5, (short) -300, 1L << 40, true, 'Ж', 1.5f, 2.25d, "héllo",
                new BigDecimal("12.345"), new Date(123456789L), guid, Duration.ofNanos(1_500_000_001L))) {
            // assertEquals uses equals, so each value must come back as the same type, e.g. an
            // Integer stays an Integer.
            assertEquals(value, RoundTrip(value));
        }
        assertNull(RoundTrip(null));
        assertEquals(2, RoundTrip(DiskResult.Timeout));
        // An EnumSet reads as a bit mask: Timeout, which reads as 2, gives 1 << 2 = 4, and Ok's
        // bit 0 gives 1, so 0b101.
        assertEquals(0b101L, RoundTrip(EnumSet.of(DiskResult.Timeout, DiskResult.Ok)));
        assertArrayEquals(new int[] {1, -2}, (int[]) RoundTrip(new int[] {1, -2}));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) RoundTrip(new byte[] {1, 2, 3}));
        // Lists and a Block read as Object arrays, keeping nulls and the Block's two longs.
        assertArrayEquals(new Object[] {"a", 7, null}, (Object[]) RoundTrip(Arrays.asList("a", 7, null)));
        assertArrayEquals(new Object[] {5L, 6L}, (Object[]) RoundTrip(new Block(5, 6)));

        ByteBuffer buffer = ByteBuffer.allocate(32);
        __Formatter.Write(buffer, guid);
        // Byte 0 is the type tag, so bytes 1 to 16 are the GUID bytes that UUIDfromGuidBytes turns
        // back into the same UUID.
        assertEquals(guid, common.HelperKt.UUIDfromGuidBytes(Arrays.copyOfRange(buffer.array(), 1, 17)));
    }

    @Test
    void ReadsUnsignedFieldsAndSerializesBareLittleEndianNumbers() {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {
                CommunicationConstants.DATAFIELD_TYPE_UINT16, -1, -1,
                CommunicationConstants.DATAFIELD_TYPE_UINT32, -1, -1, -1, -1,
                CommunicationConstants.DATAFIELD_TYPE_ARRAY, CommunicationConstants.DATAFIELD_TYPE_UINT16, 1, 0, 0, 0, 2, -128});
        // Two 0xFF bytes read as 65535 and four as 4294967295, so UINT16 and UINT32 come back
        // unsigned as int and long; the array has element type UINT16, a little-endian count of 1,
        // then 02 80, read as 0x8002.
        assertEquals(65535, __Formatter.Read(buffer));
        assertEquals(4294967295L, __Formatter.Read(buffer));
        assertArrayEquals(new int[] {0x8002}, (int[]) __Formatter.Read(buffer));

        // Serialize writes the bare value, with no type byte, low byte first: 0x8000000000000201L
        // becomes 01 02, five zeros, then 0x80.
        assertArrayEquals(new byte[] {1, 2, 0, 0, 0, 0, 0, -128}, __Formatter.Serialize(Long.valueOf(0x8000000000000201L)));
        assertArrayEquals(new byte[] {-2, -1, -1, -1}, __Formatter.Serialize(-2));
        assertArrayEquals(new byte[] {1, 0}, __Formatter.Serialize((short) 1));
    }

    //A string, an array or an object whose count is more than the bytes left
    @Test
    void CountsPastTheBytesLeftAreUnderflows() {
        for (byte[] head : new byte[][] {{CommunicationConstants.DATAFIELD_TYPE_STRING},
                {CommunicationConstants.DATAFIELD_TYPE_ARRAY, CommunicationConstants.DATAFIELD_TYPE_INT64},
                {CommunicationConstants.DATAFIELD_TYPE_OBJECT}}) {
            // The count is written little-endian with one data byte after it; assertThrows catches
            // any Throwable, so an OutOfMemoryError from sizing by the count would fail the
            // instance check.
            ByteBuffer buffer = ByteBuffer.allocate(16).put(head).putInt(Integer.reverseBytes(Integer.MAX_VALUE)).put((byte) 1).flip();
            assertInstanceOf(BufferUnderflowException.class, assertThrows(Throwable.class, () -> __Formatter.Read(buffer)));
        }
    }

    static class Flagged {
        EnumSet<DiskResult> __Results = EnumSet.of(DiskResult.Timeout, DiskResult.Ok);
        List<Block> __Blocks = List.of(new Block(5, 6));
        Set<String> __Names = Set.of("a");
    }

    @Test
    void ObjectWithEnumFlagsAndCollectionsIsMadeAgain() throws Exception {
        // ToObject must rebuild the EnumSet, List and Set fields from the read form that RoundTrip
        // returns.
        Flagged flagged = BinaryDataFormatter.ToObject(RoundTrip(new Flagged()), Flagged.class);
        assertEquals(EnumSet.of(DiskResult.Timeout, DiskResult.Ok), flagged.__Results);
        assertEquals(List.of(new Block(5, 6)), flagged.__Blocks);
        assertEquals(Set.of("a"), flagged.__Names);
    }
}
