/*
 * Pairs a copy buffer of fixed size with a fill type and a pattern that can change after
 * construction; SetPatternType writes both fields, and Clear sets both to null.
 */
package DalmeTix;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

import MeltaNix.DrivesMediator;

public class PatternBuffer
{
    private final CopyBuffer __Buffer;
    /**
     * Volatile, so a thread reading these fields sees the latest value written by another thread.
     */
    private volatile FillType __FillType;
    private volatile String __Pattern;

    public PatternBuffer(int size, DrivesMediator owner)
    {
        __Buffer = new CopyBuffer(size);
    }

    public CopyBuffer Buffer() { return __Buffer; }

    public FillType FillType() { return __FillType; }

    public String Pattern() { return __Pattern; }

    public void SetPatternType(FillType fillType, String pattern)
    {
        __FillType = fillType;
        __Pattern = pattern;
    }

    public void Clear()
    {
        SetPatternType(null, null);
    }
}
