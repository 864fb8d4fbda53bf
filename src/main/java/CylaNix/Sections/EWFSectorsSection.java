/*
 * Sectors section that records where its media bytes begin and how many there are, without reading
 * them.
 */
package CylaNix.Sections;

import Common.Require;

import CylaNix.EWFFileIo;
import CylaNix.SectionType;

public class EWFSectorsSection extends EWFSection {
    private long __WrittenLength;
    private long __MediaDataStartOffset;

    protected EWFSectorsSection(long sectionStart,long nextOffset, long size) {
        super(SectionType.Sectors, sectionStart, nextOffset, size);

        // Size includes the descriptor, so with size = SECTION_DESCRIPTOR_SIZE + 24 the written
        // length is 24.
        Require.Require(size >= SECTION_DESCRIPTOR_SIZE);

        __MediaDataStartOffset = GetSectionStart() + SECTION_DESCRIPTOR_SIZE;

        if (size > 0) {
            __WrittenLength = size - SECTION_DESCRIPTOR_SIZE;
        }
    }

    @Override
    protected void ReadSection(EWFFileIo io) {
        Require.NotNull(io);

        // Skips the whole media payload by jumping straight to the next section.
        io.SetPosition(GetNextOffset());
    }

    @Override
    public long GetSize() {
        return SECTION_DESCRIPTOR_SIZE + __WrittenLength;
    }
}
