/*
 * Holds one section descriptor: a copied type tag, the offset of the next section, the section
 * size, padding, and an Adler-32 checksum over everything before it.
 */
package talvodor.Encase;

import Common.ByteArrayList;

import Communication.BinaryDataFormatter;

import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

public class SectionDescriptor
{
    public static final int LENGTH = 76;

    protected byte[] __Type;
    protected long __NextSectionOffset;
    protected long __SectionSize;
    protected byte[] __Padding = new byte[40];

    protected byte[] __AdlerCRC = new byte[4];

    public SectionDescriptor(byte[] type)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("type");
        }
        // Copies the tag so that later changes to the caller's array do not alter this descriptor.
        __Type = Arrays.copyOf(type, type.length);
    }

    private ByteArrayList SerializeWithoutCrc(BinaryDataFormatter f)
    {
        ByteArrayList b = new ByteArrayList(SectionDescriptor.LENGTH, true);
        b.Add(__Type);
        b.Add(f.Serialize(__NextSectionOffset));
        b.Add(f.Serialize(__SectionSize));
        b.Add(__Padding);
        return b;
    }

    /**
     * Computes Adler-32 over the serialized fields without the checksum and keeps its low 32 bits
     * as bytes. Call it after changing the offset or size, because Serialize appends whatever
     * checksum was stored last.
     */
    void CalculateCrc()
    {
        BinaryDataFormatter f = new BinaryDataFormatter();
        ByteArrayList b = SerializeWithoutCrc(f);
        Checksum checksum = new Adler32();
        checksum.update(b.ToArray(), 0, b.Size());
        int crc = (int) checksum.getValue();
        __AdlerCRC = f.Serialize(crc);
    }

    byte[] Serialize()
    {
        BinaryDataFormatter f = new BinaryDataFormatter();
        ByteArrayList b = SerializeWithoutCrc(f);
        b.Add(__AdlerCRC);
        return b.ToArray();
    }

    public byte[] AdlerCRC()
    {
        return __AdlerCRC;
    }

    public long NextSectionOffset()
    {
        return __NextSectionOffset;
    }

    public void SetNextSectionOffset(long value)
    {
        __NextSectionOffset = value;
    }
}
