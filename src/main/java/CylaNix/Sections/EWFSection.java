/*
 * Base type for sections that have a parsed form, plus the factory that builds them from a
 * descriptor. Create picks a subclass by section type, has it read its own body, and returns null
 * for types it does not model. The body reader skips the fixed-size descriptor and reads the rest
 * of the section either through decompression or with a checksum check.
 */
package CylaNix.Sections;

import Common.Require;

import RalriTix.Checked.EWFIoException;
import RalriTix.Checked.EWFParseException;

import CylaNix.EWFFileIo;
import CylaNix.SectionType;

import java.nio.ByteBuffer;

public abstract class EWFSection implements Comparable<EWFSection> {
    /**
     * Byte length of every section descriptor, which sits at the start of each section; the body
     * follows it.
     */
    protected static final int SECTION_DESCRIPTOR_SIZE = 76;

    private final SectionType __Type;
    private final long __SectionStart;
    private long __NextOffset;
    /**
     * Full section length, including the descriptor.
     */
    protected long __Size;

    protected EWFSection(SectionType type, long sectionStart, long nextOffset, long size) {
        __Type = type;
        __SectionStart = sectionStart;
        __NextOffset = nextOffset;
        __Size = size;
    }

    protected abstract void ReadSection(EWFFileIo io) throws EWFIoException, EWFParseException;

    /**
     * The body length is the section size minus the descriptor. For example, a size of 1076 gives
     * a 1000-byte body read from sectionStart + 76.
     */
    protected ByteBuffer ReadBody(EWFFileIo io, boolean isCompressed) throws EWFIoException {
        Require.NotNull(io);

        io.SetPosition(__SectionStart + SECTION_DESCRIPTOR_SIZE);

        if (isCompressed) {
            return io.AllocateReadCompressed((int)__Size - SECTION_DESCRIPTOR_SIZE);
        } else {
            return io.AllocateReadWithChecksum((int)__Size - SECTION_DESCRIPTOR_SIZE);
        }
    }

    public static EWFSection Create(EWFFileIo io, EWFSectionDescription desc) throws EWFIoException, EWFParseException {
        Require.NotNull(io);

        EWFSection sec = null;
        switch (desc.Type) {
            case Volume:
                sec = new EWFVolumeDataSection(desc.SectionStart, desc.NextOffset, desc.Size);
                break;
            case Sectors:
                sec = new EWFSectorsSection(desc.SectionStart, desc.NextOffset, desc.Size);
                break;

            case Table:
            case Table2:
                // Table and Table2 share one class, and a flag records which of the two it is.
                sec = new EWFTableSection(desc.Type == SectionType.Table2, desc.SectionStart, desc.NextOffset, desc.Size);
                break;
            case Header:
            case Header2:
            case Data:
            case Digest:
            case Hash:
            case Error2:
            case Done:
            case Next:
            // These types are accepted but not modelled, so sec stays null and the caller skips to
            // the next offset.
            case Unknown:
                break;
            // Reached only by enum values not listed above.
            default:
                throw new EWFParseException("type");
        }

        if (sec != null) {
            sec.ReadSection(io);
        }

        return sec;
    }

    public long GetSize() {
        return __Size;
    }

    public SectionType GetType() {
        return __Type;
    }

    public long GetSectionStart() {
        return __SectionStart;
    }

    public long GetNextOffset() {
        return __NextOffset;
    }

    @Override
    public int compareTo(EWFSection o) {
        return Long.compare(__NextOffset, o.__NextOffset);
    }
}
