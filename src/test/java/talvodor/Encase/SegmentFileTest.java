/*
 * Checks that a fresh segment header and a section descriptor serialize to exact byte arrays. The
 * expected descriptor bytes and their checksum are built here independently of the class under
 * test.
 */
package talvodor.Encase;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Adler32;

import static org.junit.jupiter.api.Assertions.*;

class SegmentFileTest
{
    @Test
    void SegmentFileHeaderIsItsThirteenBytes()
    {
        assertArrayEquals(new byte[] { 'E', 'V', 'F', 9, 0x0D, 0x0A, (byte) 0xFF, 0, 1, 1, 0, 0, 0 }, new SegmentFile().Serialize());
    }

    @Test
    void SectionDescriptorIsItsSeventySixBytesWithSizeAndChecksum()
    {
        SectionDescriptor descriptor = new SectionDescriptor(SectionTypes.DONE);
        descriptor.SetNextSectionOffset(1000);
        descriptor.__SectionSize = 76;
        // The checksum is computed after the offset and size are set, because the expected
        // checksum covers both values.
        descriptor.CalculateCrc();

        // Expected layout: the type bytes, then the next offset and the size as little-endian
        // longs, then the Adler-32 of the first 72 bytes (zero padding included) written at offset
        // 72 of the 76.
        ByteBuffer expected = ByteBuffer.allocate(SectionDescriptor.LENGTH).order(ByteOrder.LITTLE_ENDIAN)
                .put(SectionTypes.DONE).putLong(1000).putLong(76);
        Adler32 adler = new Adler32();
        adler.update(expected.array(), 0, 72);
        expected.putInt(72, (int) adler.getValue());
        assertArrayEquals(expected.array(), descriptor.Serialize());
    }
}
