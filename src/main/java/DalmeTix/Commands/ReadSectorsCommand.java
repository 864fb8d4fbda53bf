/*
 * Reads a run of sectors from an ATADisk into a pooled CopyBuffer as a Runnable. Set stores the
 * range first, run then performs the read, and Result hands back the buffer carrying the outcome
 * and the elapsed time. Subclasses override Read to fetch the data from another source while
 * keeping the buffer, locking and timing logic.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

public class ReadSectorsCommand implements Runnable
{
    protected final ATADisk __Disk;
    protected long __LBA;
    protected int __LBCount;
    protected IOMode __Mode;
    protected int __Timeout;

    private CopyBuffer __Result;

    public ReadSectorsCommand(ATADisk disk)
    {
        __Disk = disk;
    }

    public void Set(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
    {
        __LBA = LBA;
        __LBCount = LBCount;
        __Mode = mode;
        __Timeout = timeout;
    }

    // the disks answer 0 for success; NvmeDisk -2 and ATAPassThroughDisk 65536 for a timeout, NvmeDisk -3 when aborted
    static DiskResult ToDiskResult(int code)
    {
        switch (code)
        {
            case 0:
                return DiskResult.Ok;
            case -2:
            case 65536:
                return DiskResult.Timeout;
            case -3:
                return DiskResult.Aborted;
            // Any other code, such as the -1 that EWFReadSectorsCommand returns, counts as an
            // error.
            default:
                return DiskResult.Error;
        }
    }

    @Override
    public void run()
    {
        CopyBuffer buffer = CopyBufferManager.Instance().Allocate(__Disk);
        ByteBuffer data = buffer.Buffer();
        // The window covers exactly the requested sectors: 8 sectors of 512 bytes give a limit of
        // 4096.
        data.position(0).limit(__LBCount * __Disk.SectorSize());
        long start = System.nanoTime();
        int code;
        // Holding the channel's command lock keeps this read from interleaving with other commands
        // on the same channel.
        synchronized (__Disk.ChannelCommandLock())
        {
            code = Read(data);
        }
        // Rewinds the buffer so the consumer reads the data from its first byte.
        data.position(0);
        // Elapsed time is in microseconds: the nanosecond difference divided by 1000, then cast to
        // int.
        buffer.SetResult(DiskResultWithData.Create(ToDiskResult(code), (int)((System.nanoTime() - start) / 1000)));
        __Result = buffer;
    }

    protected int Read(ByteBuffer buffer)
    {
        return __Disk.DoReadSectors(buffer, __Disk.DeviceHandle(), __Disk.LBA48Supported(), __Mode == IOMode.DMA, __LBA, __LBCount, __Timeout);
    }

    /**
     * Stays null until run has completed.
     */
    public CopyBuffer Result() { return __Result; }
}
