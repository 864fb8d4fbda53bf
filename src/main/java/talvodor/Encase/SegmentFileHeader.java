/*
 * Builds the header of a segment file from, in order, the signature bytes, a start marker byte,
 * the segment file number (1 unless changed) and a zero short as an end marker.
 */
package talvodor.Encase;

import Common.ByteArrayList;

import Communication.BinaryDataFormatter;

public class SegmentFileHeader
{
    public static final int LENGTH = 32;
    public static final byte[] SIGNATURE = new byte[]
    {
        'E', 'V', 'F', 9, 0x0D, 0x0A, (byte) 0xFF, 0
    };

    private short __SegmentFileNumber = 1;

    byte[] Serialize()
    {
        BinaryDataFormatter f = new BinaryDataFormatter();

        ByteArrayList b = new ByteArrayList(SegmentFileHeader.LENGTH, true);

        b.Add(SIGNATURE);
        b.Add((byte) 0x01); //FieldsStart
        b.Add(f.Serialize(__SegmentFileNumber));
        b.Add(f.Serialize((short) 0)); //FieldsEnd

        return b.ToArray();
    }

    public short SegmentFileNumber()
    {
        return __SegmentFileNumber;
    }

    public void SetSegmentFileNumber(short value)
    {
        __SegmentFileNumber = value;
    }
}
