/*
 * Holds one pass's read parameters behind getters. ImagerState.BeginPass copies every one of them,
 * and the direction flag decides whether the cursor starts at the range's start or its end.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IOMode;

/**
 * The parameters of one imaging pass, as the settings give them.
 */
class Pass
{
    private int         __MaxBlockSize;
    private int         __Timeout;
    private IOMode      __IoMode;
    private long        __JumpSectors;
    private boolean     __IsReverseDirection;
    private boolean     __DisableReadLookAhead;

    int MaxBlockSize() { return __MaxBlockSize; }
    int Timeout() { return __Timeout; }
    IOMode IoMode() { return __IoMode; }
    long JumpSectors() { return __JumpSectors; }
    boolean IsReverseDirection() { return __IsReverseDirection; }
    boolean DisableReadLookAhead() { return __DisableReadLookAhead; }
}
