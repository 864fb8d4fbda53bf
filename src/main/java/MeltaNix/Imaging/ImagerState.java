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

    /**
     * Takes the pass's parameters and its first cursor: at the start of the range, or at its end in reverse;
     * true when the direction changes, the last cursor being kept as the last block before the change.
     */
    boolean BeginPass(int passNumber, Pass pass, long startLba, long endLba)
    {
        boolean directionChanged = passNumber > 0 && pass.IsReverseDirection() != __IsReverseDirection;
        if (directionChanged)
        {
            __LastBlockBeforeDirectionChange = __Cursor;
        }
        __PassNumber = passNumber;
        __MaxBlockSize = pass.MaxBlockSize();
        __Timeout = pass.Timeout();
        __IoMode = pass.IoMode();
        __JumpSectors = pass.JumpSectors();
        __IsReverseDirection = pass.IsReverseDirection();
        __DisableReadLookAhead = pass.DisableReadLookAhead();
        __Cursor = GetNextCursor(new Block(__IsReverseDirection ? endLba + 1 : startLba, 0), __MaxBlockSize, __IsReverseDirection);
        return directionChanged;
    }

    void SetCursor(Block cursor) { __Cursor = cursor; }

    /**
     * Counts a read's result: the consecutive errors so far, 0 after a good read.
     */
    int CountReadResult(boolean ok)
    {
        __ConsecutiveErrors = ok ? 0 : __ConsecutiveErrors + 1;
        if (ok)
        {
            __ConsecutivePowerCycles = 0;
        }
        return __ConsecutiveErrors;
    }

    void CountReset() { ++__ResetCount; }

    void CountPowerCycle()
    {
        ++__PowerCycleCount;
        ++__ConsecutivePowerCycles;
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
