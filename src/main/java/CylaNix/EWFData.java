/*
 * Maps a flat media byte offset onto the chunks stored in an evidence file's table and sectors
 * sections, and reads those bytes through a shared EWFFileIo. The constructor first works out the
 * chunk size, then sizes the reader's buffers, then builds one EWFPortion per table/sectors pair,
 * each holding its starting chunk index and starting media offset. ReadData finds the portion that
 * holds the offset and reads from it chunk by chunk. A request that runs past the end of that
 * portion continues, through one recursive call, into the next portion. Every read sets the shared
 * reader's position first, because the reader's position is state shared by all these methods.
 */
package CylaNix;

import Common.Require;

import RalriTix.Checked.EWFIoException;
import RalriTix.Runtime.EWFDataError;
import RalriTix.Runtime.EWFVerificationException;

import CylaNix.Sections.EWFSection;
import CylaNix.Sections.EWFSectorsSection;
import CylaNix.Sections.EWFTableSection;
import CylaNix.Sections.EWFVolumeDataSection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class EWFData
{
    /**
     * Upper bound of 8 MiB (8 × 1024 × 1024) for an accepted chunk size.
     */
    private static final int MAX_CHUNK_SIZE = 8388608;
    /**
     * Starting value for the fallback doubling in DetermineChunkSize.
     */
    private static final int DEFAULT_CHUNK_SIZE = 32768;
    /**
     * Each uncompressed chunk is followed in the file by a 4-byte Adler-32 checksum that is not
     * part of the media data.
     */
    static final int ADLER32CHECKSUM_LEN = 4;

    private EWFFileIo __IO;
    private List<EWFPortion> __PortionList;
    private final int __ChunkSize;
    private final int __ChunkSizeWithChecksum;
    /**
     * Sum of all portion media sizes, accumulated in MakePortionList; ReadDataInternal rejects any
     * request that ends beyond it.
     */
    private long __MediaSize;

    /**
     * Direct little-endian scratch buffer sized for one chunk plus its checksum; whole
     * uncompressed chunks are read through it, and it is the decompression target when measuring a
     * compressed last chunk.
     */
    private final ByteBuffer __ChunkSizedBuffer;


    public EWFData(List<EWFSection> sectionList, EWFFileIo io) throws EWFIoException
    {
        Require.NotNull(sectionList);
        Require.NotNull(io);

        this.__IO = io;

        // The chunk size must be set before the buffers and the portion list, because both the
        // buffer sizes and CalculateTableMediaSize depend on it.
        this.__ChunkSize = DetermineChunkSize(sectionList);
        if (__ChunkSize <= 0 || __ChunkSize > MAX_CHUNK_SIZE)
        {
            throw new EWFDataError("Invalid chunk size: " + this.__ChunkSize);
        }

        this.__ChunkSizeWithChecksum = __ChunkSize + ADLER32CHECKSUM_LEN;
        this.__ChunkSizedBuffer = ByteBuffer.allocateDirect(__ChunkSizeWithChecksum)
                .order(ByteOrder.LITTLE_ENDIAN);

        // Initialised before MakePortionList, which may decompress last chunks through the
        // reader's buffers.
        this.__IO.InitializeBuffers(__ChunkSize);

        this.__PortionList = MakePortionList(sectionList);
    }

    private int DetermineChunkSize(List<EWFSection> sectionList) throws EWFIoException
    {
        try
        {
            // Normal case: chunk size is sectors per chunk times bytes per sector, e.g. 64 × 512 =
            // 32768.
            EWFVolumeDataSection volumeData = EWFHelper.GetVolumeDataSection(sectionList);
            return volumeData.GetSectorsPerChunk() * volumeData.GetBytesPerSector();

        }
        catch (EWFDataError e)
        {
            List<EWFTableSection> tables = EWFHelper.GetTableSections(sectionList);
            List<EWFSectorsSection> sectors = EWFHelper.GetSectorsSections(sectionList);
            // The fallback needs at least one table and one sectors section; otherwise the size
            // cannot be derived and verification fails below.
            if (tables.size() >= 1 && sectors.size() >= 1) {

                EWFTableSection firstTable = tables.get(0);
                EWFSectorsSection firstSectors = sectors.get(0);
                // tryAllocate is true because neither __ChunkSizedBuffer nor the reader buffers
                // exist yet at this point, so a compressed first chunk is decompressed into a
                // buffer of its own.
                long firstChunkSize = GetChunkTableMediaSize(firstTable, firstSectors, 0, true);

                // With more than one chunk, chunk 0 is a full chunk, so its measured length is the
                // chunk size.
                if (firstTable.GetNumberOfChunks() > 1) {
                    return (int) firstChunkSize;
                }

                // A single chunk may be short, so its length is rounded up by doubling: 10000
                // gives 32768, 40000 gives 65536.
                int size = DEFAULT_CHUNK_SIZE;
                while (firstChunkSize > size)
                {
                    size *= 2;
                }

                return size;
            }


            throw new EWFVerificationException("Could not determine chunk size!");
        }
    }

    private List<EWFPortion> MakePortionList(List<EWFSection> sectionList) throws EWFIoException
    {
        // Table sections are preferred; Table2 sections are used only when there are no Table
        // sections.
        List<EWFTableSection> tableSections = EWFHelper.GetTableSections(sectionList, SectionType.Table);
        List<EWFTableSection> table2Sections = EWFHelper.GetTableSections(sectionList, SectionType.Table2);
        List<EWFSectorsSection> sectors = EWFHelper.GetSectorsSections(sectionList);

        List<EWFTableSection> tables =(tableSections.size() > 0) ? tableSections : table2Sections;

        // Tables and sectors sections are paired by list index, so the two counts must be equal.
        if (tables.size() != sectors.size())
        {
            throw new EWFVerificationException("Tables and sectors sections count mismatch!");
        }

        long curPortionChunkStartIndex = 0;
        long curPortionStartOffset = 0;
        ArrayList<EWFPortion> portionList = new ArrayList<>();

        for (int i = 0; i < tables.size(); i++)
        {
            EWFPortion p = MakePortion(sectors.get(i), tables.get(i), curPortionChunkStartIndex, curPortionStartOffset, i);
            this.__MediaSize += p.GetPortionMediaSize();
            portionList.add(p);

            // Each portion starts where the previous one ended, e.g. two portions of 100 chunks of
            // 32768 bytes give the second one start chunk 100 and start offset 3276800.
            curPortionChunkStartIndex += tables.get(i).GetNumberOfChunks();
            curPortionStartOffset += p.GetPortionMediaSize();
        }

        return portionList;
    }

    private EWFPortion MakePortion(EWFSectorsSection sectors, EWFTableSection table, long startChunk, long startOffset, int index) throws EWFIoException
    {
        return new EWFPortion(table, sectors, startChunk, startOffset, index, CalculateTableMediaSize(table, sectors) );
    }

    /**
     * Assumes every chunk but the last is a full __ChunkSize and measures only the last one: 10
     * chunks with a 1000-byte last chunk give 9 × 32768 + 1000 = 295912; zero chunks give 0.
     */
    private long CalculateTableMediaSize(EWFTableSection table, EWFSectorsSection sectors) throws EWFIoException
    {
        Require.NotNull(table);
        Require.NotNull(sectors);

        if (table.GetNumberOfChunks() <= 0)
        {
            return 0;
        }

        long lastLength = GetChunkTableMediaSize(table, sectors, table.GetNumberOfChunks() -1, false);
        return (long) (table.GetNumberOfChunks() - 1) * __ChunkSize + lastLength;
    }

    /**
     * Returns a chunk's media length: for an uncompressed chunk, the stored span to the next chunk
     * (or to the end of the sectors section for the last chunk) minus the checksum; for a
     * compressed chunk, the length after decompressing it.
     */
    private long GetChunkTableMediaSize(EWFTableSection table, EWFSectorsSection sectors, int chunkIndex, boolean tryAllocate) throws EWFIoException
    {
        Require.NotNull(table);
        Require.NotNull(sectors);

        long thisOffset = table.GetDataOffset(chunkIndex);
        boolean isCompressed = table.GetIsCompressed(chunkIndex);
        boolean isLast = (chunkIndex == table.GetNumberOfChunks() - 1);
        long nextOffset = 0;
        if (!isLast) {
            nextOffset = table.GetDataOffset(chunkIndex + 1);
        }

        if (isCompressed)
        {
            // Decompressing moves the shared reader position, so the position is saved here and
            // restored after the read below.
            long lastPos = __IO.GetPosition();
            // The compressed length is the span up to the next chunk's offset, or up to the end of
            // the sectors section for the last chunk.
            int compressedLength = (int)((isLast) ? sectors.GetSectionStart() + sectors.GetSize() - thisOffset : nextOffset - thisOffset);
            __IO.SetPosition(thisOffset);
            if (tryAllocate)
            {
                // Decompresses into a buffer sized to fit and returns the number of decompressed
                // bytes it holds.
                return __IO.AllocateReadCompressed(compressedLength).remaining();
            }

            // hideNotEnoughSpaceException is false here, so a last chunk that inflates to more
            // than __ChunkSize raises an exception instead of being cut short.
            int res = __IO.ReadCompressed(__ChunkSizedBuffer, compressedLength, 0, __ChunkSize, false);
            __IO.SetPosition(lastPos);
            return res;
        }

        if (isLast)
        {
            // Example: a section starting at 1000 with size 5000 and a chunk at 5500 gives 6000 −
            // 5500 − 4 = 496 media bytes.
            return  (int) (sectors.GetSectionStart() + sectors.GetSize() - thisOffset - EWFData.ADLER32CHECKSUM_LEN);
        }
        return (int)(nextOffset - thisOffset - EWFData.ADLER32CHECKSUM_LEN);
    }

    /**
     * Reads dst.remaining() media bytes starting at the given media offset and returns the number
     * of bytes read.
     */
    int ReadData(ByteBuffer buffer, long offset) throws EWFIoException
    {
        Require.NotNull(buffer);
        return ReadDataInternal(buffer, offset, 0);
    }

    private int ReadDataInternal(ByteBuffer dst, long offset, int recursionDepth) throws EWFIoException
    {
        // A request can span at most two portions, because a single recursion level is allowed.
        if (recursionDepth > 1)
        {
            throw new EWFDataError("unknown error: recursionDepth > 1, recursionDepth = " + recursionDepth);
        }

        if (offset + dst.remaining() > this.__MediaSize)
        {
            throw new EWFDataError(offset, dst.remaining(), "request exceeds media size");
        }

        EWFPortion portion = FindPortionForRead(offset);
        int toRead = dst.remaining();
        int lim = dst.limit();
        // Clamps the read to what is left in this portion: for a portion at 0 of size 1000, offset
        // 900 and 300 requested give 100 here, and the other 200 are read from the next portion at
        // offset 1000.
        long readLength = Math.min(dst.remaining(), portion.GetPortionMediaSize() - (offset - portion.GetStartOffset()));
        dst.limit(dst.position() + (int) readLength);
        int read = ReadDataFromPortion(portion, dst, offset - portion.GetStartOffset());

        if (read < toRead)
        {
            // ReadDataFromPortion leaves the position at the start of its window, so it is moved
            // past the bytes read, and the caller's limit is restored before the rest is read.
            dst.position(dst.limit());
            dst.limit(lim);
            read += ReadDataInternal(dst, offset + read, recursionDepth + 1);
        }

        return read;
    }

    /**
     * Splits the request into a partial head chunk, whole chunks and a partial tail chunk: with a
     * chunk size of 32768, offset 40000 and 70000 bytes, this gives chunk 1 from 7232 for 25536
     * bytes, one whole chunk, then 11696 bytes.
     */
    private int ReadDataFromPortion(EWFPortion portion, ByteBuffer dst, long portionOffset) throws EWFIoException
    {
        Require.NotNull(portion);
        Require.NotNull(dst);

        int initialPos = dst.position();
        int initialLim = dst.limit();
        int toRead = dst.remaining();
        long chunkIndex = portionOffset / __ChunkSize;
        long firstChunkOffset = portionOffset - chunkIndex * __ChunkSize;
        int firstChunkReadLength = (int)Math.min(this.__ChunkSize - firstChunkOffset, toRead);
        int withoutFirst = toRead - firstChunkReadLength;

        int wholeChunks = 0;
        int lastChunkReadLength = 0;

        if (withoutFirst > 0)
        {
            wholeChunks = withoutFirst / __ChunkSize;
            lastChunkReadLength = withoutFirst % __ChunkSize;
        }

        EWFTableSection table = portion.GetTable();
        EWFSectorsSection sectors = portion.GetSectors();

        int read = 0;
        if (firstChunkReadLength > 0)
        {
            dst.limit(dst.position() + firstChunkReadLength);
            read += ReadChunk(dst, table, sectors, chunkIndex++, (int)firstChunkOffset);
            // ReadChunk may leave the position anywhere, so it is reset from the running total.
            dst.position(initialPos + read);
        }

        if (wholeChunks > 0)
        {
            for (long i = 0; i < wholeChunks; i++)
            {
                // Each whole chunk gets a window of exactly __ChunkSize, which lets ReadChunk take
                // its checksum-verifying path for uncompressed chunks.
                dst.position(initialPos + read).limit(dst.position() + __ChunkSize);
                int localToRead = dst.remaining();
                int localRead = ReadChunk(dst, table, sectors, chunkIndex++, 0);

                // A whole chunk inside a portion must deliver a full chunk; a short read is an
                // error.
                if (localRead != localToRead)
                {
                    throw new EWFDataError(portionOffset, dst.remaining(), "request length and bytes read mismatch");
                }

                read += localToRead;
            }
        }

        if (lastChunkReadLength > 0)
        {
            dst.position(initialPos + read).limit(dst.position() + lastChunkReadLength);
            read += ReadChunk(dst.slice(), table, sectors, chunkIndex, 0);
        }

        // Restores the caller's window and checks that the parts add up to the requested length.
        dst.position(initialPos).limit(initialLim);
        if (read != dst.remaining())
        {
            throw new EWFDataError("request length and bytes read mismatch");
        }

        return read;
    }

    /**
     * Compressed chunks are always decompressed from their start, with chunkOffset telling
     * ReadCompressed how many output bytes to skip; uncompressed chunks are read directly starting
     * chunkOffset bytes into the chunk.
     */
    private int ReadChunk(ByteBuffer dst, EWFTableSection table, EWFSectorsSection sectors, long chunkIndex, int chunkOffset) throws EWFIoException
    {
        Require.NotNull(dst);
        Require.NotNull(table);
        Require.NotNull(sectors);

        boolean isCompressed = table.GetIsCompressed((int) chunkIndex);
        long dataOffset = table.GetDataOffset((int)chunkIndex);

        if (isCompressed)
        {
            __IO.SetPosition(dataOffset);
            return __IO.ReadCompressed(dst, (int)GetChunkTableReadLength(table, sectors, (int) chunkIndex), chunkOffset , __ChunkSize, true);
        }

        __IO.SetPosition(dataOffset + chunkOffset);


        // Only a read of one whole uncompressed chunk has its Adler-32 checked; partial reads go
        // through ReadRaw without verification.
        if (chunkOffset == 0 && dst.remaining() == __ChunkSize)
        {
            // The scratch buffer is filled and then copied into dst, so it cannot also be the
            // destination.
            if (dst == this.__ChunkSizedBuffer)
            {
                throw new EWFDataError("Incorrect use of __ChunkSizedBuffer");
            }

            int pos = dst.position();
            this.__ChunkSizedBuffer
                    .clear()
                    .limit(dst.remaining() + ADLER32CHECKSUM_LEN);

            __IO.ReadWithChecksum(this.__ChunkSizedBuffer);
            dst.put(this.__ChunkSizedBuffer);
            // After the copy, the position is moved back so that remaining() again equals the
            // chunk size that is returned.
            dst.position(pos);
            return dst.remaining();
        }

        return __IO.ReadRaw(dst);
    }

    /**
     * Stored byte span of a chunk, up to the next chunk's offset or up to the end of the sectors
     * section for the last chunk; for a compressed chunk this is its compressed length.
     */
    private long GetChunkTableReadLength(EWFTableSection table, EWFSectorsSection sectors, int chunkIndex)
    {
        boolean isLast = (chunkIndex == table.GetNumberOfChunks() - 1);
        long thisOffset = table.GetDataOffset(chunkIndex);
        if (isLast)
        {
            return sectors.GetSectionStart() + sectors.GetSize() - thisOffset;
        }

        long nextOffset = table.GetDataOffset(chunkIndex + 1);
        return nextOffset - thisOffset;
    }

    /**
     * Linear scan over cumulative sizes that returns the first portion whose end lies past the
     * offset: with sizes 1000 and 1000, offset 999 maps to the first and offset 1000 to the
     * second; past the last portion it returns null.
     */
    private EWFPortion FindPortionForRead(long offset)
    {
        long processed = 0;
        for (EWFPortion portion: __PortionList)
        {
            processed += portion.GetPortionMediaSize();
            if (processed > offset)
            {
                return portion;
            }
        }
        return  null;
    }

    public long GetMediaSize()
    {
        return __MediaSize;
    }
}
