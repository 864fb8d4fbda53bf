/*
 * Volume section that reads the media geometry from the section body: chunk count, sectors per
 * chunk, bytes per sector and total sector count. The getters return 0 until ReadSection has run.
 */
package CylaNix.Sections;

import Common.Require;

import RalriTix.Checked.EWFIoException;
import RalriTix.Checked.EWFParseException;

import CylaNix.EWFFileIo;
import CylaNix.SectionType;

import java.nio.ByteBuffer;

public class EWFVolumeDataSection extends EWFSection {
    private int __ChunkCount;
    private int __SectorsPerChunk;
    private int __BytesPerSector;
    private long __SectorsCount;

    protected EWFVolumeDataSection(long sectionStart, long nextOffset, long size) {
        super(SectionType.Volume, sectionStart, nextOffset, size);
    }

    @Override
    protected void ReadSection(EWFFileIo io) throws EWFIoException, EWFParseException {
        Require.NotNull(io);

        // The fields are taken in order from the body's current position: four 4-byte ints, then
        // one 8-byte long, 24 bytes in all. The first int is discarded.
        ByteBuffer body = ReadBody(io, false);

        body.getInt();//media type
        __ChunkCount = body.getInt();
        __SectorsPerChunk = body.getInt();
        __BytesPerSector = body.getInt();
        __SectorsCount = body.getLong();
    }

    public int GetChunkCount() {
        return __ChunkCount;
    }
    public int GetSectorsPerChunk() {
        return __SectorsPerChunk;
    }
    public int GetBytesPerSector() {
        return __BytesPerSector;
    }
    public long GetSectorsCount() {
        return __SectorsCount;
    }
}
