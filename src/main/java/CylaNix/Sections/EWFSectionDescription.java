/*
 * Reads one fixed-size section descriptor at the reader's current position and exposes its fields.
 * The descriptor is read with a checksum check. Its first 16 bytes give an ASCII name that is
 * mapped to a section type, followed by two longs: the next offset and the section size.
 */
package CylaNix.Sections;

import Common.Require;

import RalriTix.Checked.EWFIoException;

import CylaNix.EWFFileIo;
import CylaNix.EWFHelper;
import CylaNix.SectionType;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class EWFSectionDescription {
    public final SectionType Type;
    public final String SectionName;
    public final long SectionStart;
    public final long NextOffset;
    public final long Size;

    private EWFSectionDescription(SectionType type, String sectionName, long sectionStart,
                          long nextOffset, long size)
    {
        Type = type;
        SectionName = sectionName;
        SectionStart = sectionStart;
        NextOffset = nextOffset;
        Size = size;
    }

    public static EWFSectionDescription Parse(EWFFileIo io) throws EWFIoException {
        Require.NotNull(io);

        // The position is taken before the read, so it marks the first byte of the section.
        long sectionStart = io.GetPosition();

        ByteBuffer desc = io.AllocateReadWithChecksum(EWFSection.SECTION_DESCRIPTOR_SIZE);

        String sectionName = GetSectionName(desc);
        SectionType type = EWFHelper.FromString(sectionName);
        // The name read has already moved the buffer past byte 16, so these two longs come from
        // bytes 16 to 31.
        long nextOffset = desc.getLong();
        long size = desc.getLong();

        return new EWFSectionDescription(type, sectionName, sectionStart, nextOffset, size);
    }

    private static final int MAX_NAME_SIZE = 16;
    private static String GetSectionName(ByteBuffer desc) {
        byte[] nameBytes = new byte[MAX_NAME_SIZE];
        desc.get(nameBytes);
        // trim drops characters up to and including space, so NUL padding and spaces in the name
        // field are removed before the type lookup.
        return new String(nameBytes, 0, MAX_NAME_SIZE, Charset.forName("ASCII")).trim();
    }
}
