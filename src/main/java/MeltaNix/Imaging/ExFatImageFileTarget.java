/*
 * Adapts an exFAT image file as a write target and, for image files whose name ends in "img",
 * grows the image on demand. Before each write whose start lies past the file's current end, it
 * fills the gap with zeros in chunks of up to 2 MB and reports growth percentages to the remote
 * imager. Writes are limited to the filesystem free space measured once at construction. Another
 * thread can call TerminateWrite to stop the zero filling at the next chunk; every other member
 * passes straight through to the wrapped file.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWritable;

import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

import FileSystems.ExFat.ExFATNoFreeClustersException;
import FileSystems.ExFatImageFile;

import java.io.IOException;

/**
 * Wraps an ExFatImageFile to also fill the gap before a write with zeros when the image grows
 */
public class ExFatImageFileTarget implements ReadWritable
{
    private final ExFatImageFile        __File;
    /**
     * Free space in sectors, measured once at construction and never refreshed, so it caps every
     * later growing write.
     */
    private final long                  __FreeSpaceBeforeStart;
    private final RemoteImager          __RemoteImager;
    private final byte                  __TargetNumber;
    private final CopyBuffer            __EraseBuffer;
    /**
     * Set by TerminateWrite, possibly from another thread, and polled before each zero chunk; it
     * is never cleared, so all later gap fills on this object abort at once.
     */
    private volatile boolean            __TerminateWrite;
    /**
     * With 512-byte sectors this is 2097152 / 512 = 4096 sectors; with 4096-byte sectors it is
     * 512.
     */
    private final int                   __MaxSectorsPerBuffer;

    public ExFatImageFileTarget(int targetNumber, ExFatImageFile file, RemoteImager remoteImager)
        throws IOException, ATADeviceException
    {
        __File = file;
        // Dividing the byte count by the sector size turns it into sectors, so it can be compared
        // against LBAs directly.
        __FreeSpaceBeforeStart = ExFatImageFile.GetExFatOnDisk(__File).FileSystem().getFreeSpace() / __File.SectorSize();
        __RemoteImager = remoteImager;
        __TargetNumber = (byte)targetNumber;
        __MaxSectorsPerBuffer = 2097152 / __File.SectorSize(); //2 MB = 2 * 1024 * 1024
        __EraseBuffer = new CopyBuffer(__MaxSectorsPerBuffer * __File.SectorSize());
        // The erase buffer is zeroed once here and only ever used as a write source, so every gap
        // chunk writes zeros.
        __EraseBuffer.Fill(0, __EraseBuffer.Size(), (byte)0);
    }

    /**
     * Growth is decided only by the file name suffix; any other name uses plain pass-through
     * writes with no limit check or gap filling.
     */
    private boolean IsGrowing() { return __File.FileName().endsWith("img"); }

    @Override public void Reset() { __File.Reset(); }

    @Override public ATAChannel Channel() { return __File.Channel(); }
    @Override public byte Index() { return __File.Index(); }
    @Override public ATADeviceLocation Location() { return __File.Location(); }
    @Override public ATAResult WaitRDY(int millis) { return __File.WaitRDY(millis); }
    @Override public void SetPower(boolean value) { __File.SetPower(value); }

    /**
     * Has effect only while a gap is being filled; the final data write is not interrupted.
     */
    public void TerminateWrite() { __TerminateWrite = true; }

    @Override
    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException, IOException
    {
        if (!IsGrowing())
        {
            return __File.WriteSectors(copyBuffer, lba, sectorCount, timeout);
        }

        //Throw an exception if we would image more than image file supports (we use all free space)
        if (lba + sectorCount > __FreeSpaceBeforeStart)
        {
            // The bound is the absolute end LBA of the write against the free space taken at
            // construction, not against file size plus free space.
            throw new ExFATNoFreeClustersException(null);
        }

        // Positive only when the write starts beyond the current end of the file; writes inside or
        // ending the file skip the fill.
        long diffStart = lba - __File.SectorCount();
        if (diffStart > 0)
        {
            // Reported total is the file size in bytes once the gap is filled, e.g. lba 10000 with
            // 512-byte sectors gives 5120000.
            long requiredSizeInBytes = lba * __File.SectorSize();

            //notify start of writing 0's to imager
            __RemoteImager.NotifyGrowingProgress(__TargetNumber, (byte)0, requiredSizeInBytes);

            byte progress = 0;
            long toErase = diffStart;
            long sizeBeforeErase = __File.SectorCount();
            int curBlock;
            // Each pass writes min(MaxSectorsPerBuffer, remaining) sectors, so with 4096-sector
            // chunks a 10000-sector gap takes three writes of 4096, 4096 and 1808.
            for (long erased = 0; toErase - erased > 0; erased += curBlock)
            {
                // Zero chunks already written stay in the file, so it is left grown part way.
                if (__TerminateWrite)
                    return DiskResultWithData.Create(DiskResult.Aborted, 0);

                // Percent of the gap already zeroed, e.g. 4096 of 10000 gives 40.96, rounded to
                // 41; it is sent only when it rises above the last value sent.
                byte curProgress = (byte)Math.round((float)erased / toErase * 100.0);
                if (curProgress > progress && curProgress <= 100)
                {
                    progress = curProgress;
                    __RemoteImager.NotifyGrowingProgress(__TargetNumber, progress, requiredSizeInBytes);
                }

                //now we can do a fast write
                curBlock = (int)Math.min(__MaxSectorsPerBuffer, toErase - erased);
                // Chunks are written contiguously from the file end captured before the loop,
                // using a fixed 10000 timeout instead of the caller's.
                DiskResultWithData resWithData = __File.WriteSectors(__EraseBuffer, sizeBeforeErase + erased, curBlock, 10000);
                if (resWithData.DiskResult() != DiskResult.Ok)
                    return resWithData;
            }
        }

        // Reached both when no gap existed and after a completed fill; the caller's data lands
        // exactly at the requested LBA.
        return __File.WriteSectors(copyBuffer, lba, sectorCount, timeout);
    }

    @Override public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException
    {
        return __File.Read(block, mode, timeOut, useReadLong, useTwoAllocationCount);
    }

    @Override public ATAStatus ReadStatusImmediate() { return __File.ReadStatusImmediate(); }
    @Override public void AbortCurrentOperation() { __File.AbortCurrentOperation(); }
    @Override public void CancelAbortCurrentOperation() { __File.CancelAbortCurrentOperation(); }
    @Override public void FreeAllCopyBuffers() { __File.FreeAllCopyBuffers(); }
    @Override public int SectorSize() { return __File.SectorSize(); }
}
