/*
 * Table section that loads a base offset and one int entry per chunk, then answers offset and
 * compression queries by chunk index. ReadSection must run first: until then the query methods
 * throw and GetNumberOfChunks returns 0.
 */
package CylaNix.Sections;

import Common.Require;

import RalriTix.Checked.EWFIoException;
import RalriTix.Checked.EWFParseException;

import CylaNix.EWFFileIo;
import CylaNix.EWFHelper;
import CylaNix.SectionType;

import java.nio.ByteBuffer;

public class EWFTableSection extends EWFSection {
    public static final int MAX_TABLE_DATAOFFSET = 0x7FFFFFFF;

    private long __BaseOffset = 0;
    private int[] __ChunksOffsets;

    protected EWFTableSection(boolean isTable2, long sectionStart, long nextOffset, long size) {
        super(isTable2 ? SectionType.Table2 : SectionType.Table, sectionStart, nextOffset, size);
    }

    @Override
    protected void ReadSection(EWFFileIo io) throws EWFIoException, EWFParseException {
        Require.NotNull(io);

        // Running byte total for the section, starting with the descriptor, compared with __Size
        // at the end.
        long wholeRead = SECTION_DESCRIPTOR_SIZE;

        ByteBuffer tableHeader = io.AllocateReadWithChecksum(24);

        tableHeader.rewind();
        // Each checksummed read is counted as 4 bytes past the returned buffer's limit.
        wholeRead += (tableHeader.limit() + 4);

        int numberOfChunks = tableHeader.getInt();
        // A negative count makes this allocation throw NegativeArraySizeException.
        __ChunksOffsets = new int[numberOfChunks];
        tableHeader.getInt();
        __BaseOffset = tableHeader.getLong();

        ByteBuffer chunks = io.AllocateReadWithChecksum(numberOfChunks * 4 + 4);

        int read = 0;

        for (int i = 0; i < numberOfChunks; i++) {
            // Absolute get by index, so the buffer position never moves and read is advanced by
            // hand.
            __ChunksOffsets[i] = chunks.getInt(read);
            read += 4;
        }

        wholeRead += (read + 4);

        // Example: 2 chunks and a 24-byte header buffer need __Size = descriptor + 28 + 12, and
        // any other size fails.
        if (wholeRead != __Size) {
            throw new EWFParseException("incorrect section content size");
        }
    }

    public long GetDataOffset(int chunkIndex) {
        if (__ChunksOffsets == null) {
            throw new IllegalStateException("Section is not initialized");
        }

        // The index is not range-checked here, so a value outside 0..count-1 throws
        // ArrayIndexOutOfBoundsException.
        return __BaseOffset + EWFHelper.ClearMsb(__ChunksOffsets[chunkIndex]);
    }

    public boolean GetIsCompressed(int chunkIndex) {
        if (__ChunksOffsets == null) {
            throw new IllegalStateException("Section is not initialized");
        }

        return EWFHelper.CheckMsb(__ChunksOffsets[chunkIndex]);
    }

    public int GetNumberOfChunks() {
        if (__ChunksOffsets == null)
            return 0;

        return __ChunksOffsets.length;
    }
}
