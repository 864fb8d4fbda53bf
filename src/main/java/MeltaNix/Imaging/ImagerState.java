package MeltaNix.Imaging;

import DalmeTix.Enums.IOMode;

import Common.Block;

/**
 * Where the imaging is: pass, cursor, direction, the current pass's read parameters and the error counters.
 */
public class ImagerState
{
    private final RemoteImager  __Imager;
    private final int           __SectorSize;
    private int                 __PassNumber;
    private int                 __MaxBlockSize;
    private int                 __Timeout;
    private IOMode              __IoMode = IOMode.DMA;
    private long                __JumpSectors;
    private boolean             __IsReverseDirection;
    private boolean             __DisableReadLookAhead;
    private Block               __Cursor = new Block(0, 0);
    private Block               __LastBlockBeforeDirectionChange = new Block(0, 0);
    private int                 __ConsecutiveErrors;
    private int                 __ConsecutivePowerCycles;
    private int                 __ResetCount;
    private int                 __PowerCycleCount;

    ImagerState(RemoteImager imager, int sectorSize)
    {
        __Imager = imager;
        __SectorSize = sectorSize;
    }

    /**
     * The cursor after the block just found: the count sectors that follow it, or in reverse those before it.
     */
    static Block GetNextCursor(Block next, long count, boolean reverse)
    {
        if (!reverse)
        {
            return new Block(next.NextAfterLastLBA(), count);
        }
        long lba = Math.max(0, next.LBA() - count);
        return new Block(lba, next.LBA() - lba);
    }

    Block GetLastBlockBeforeDirectionChange() { return __LastBlockBeforeDirectionChange; }
    int MaxBlockSize() { return __MaxBlockSize; }
    int Timeout() { return __Timeout; }
    IOMode IoMode() { return __IoMode; }
    long JumpSectors() { return __JumpSectors; }
    boolean IsReverseDirection() { return __IsReverseDirection; }
    boolean DisableReadLookAhead() { return __DisableReadLookAhead; }
    int ConsecutivePowerCycles() { return __ConsecutivePowerCycles; }
    int ConsecutiveErrors() { return __ConsecutiveErrors; }
    int ResetCount() { return __ResetCount; }
    int PowerCycleCount() { return __PowerCycleCount; }
    int PassNumber() { return __PassNumber; }
    Block Cursor() { return __Cursor; }
}
