/*
 * Holds the settings for a hash run: the hash types and two flags, which are fixed at
 * construction, and an index array that is attached later.
 */
package Hashing;

import java.util.EnumSet;

public class CalculateHashContext
{
    private final EnumSet<HashType> __HashTypes;
    private final boolean __CalculateLinearHash;
    private final boolean __CalculateBySegments;
    /**
     * This stays null until AddIndexes is called, which stores the array reference it is given.
     */
    private int[] __Indexes;

    public CalculateHashContext(EnumSet<HashType> hashTypes, boolean calculateLinearHash, boolean calculateBySegments)
    {
        __HashTypes = hashTypes;
        __CalculateLinearHash = calculateLinearHash;
        __CalculateBySegments = calculateBySegments;
    }

    public EnumSet<HashType> HashTypes()
    {
        return __HashTypes;
    }

    public boolean CalculateLinearHash()
    {
        return __CalculateLinearHash;
    }

    public boolean CalculateBySegments()
    {
        return __CalculateBySegments;
    }

    public void AddIndexes(int[] indexes)
    {
        __Indexes = indexes;
    }

    public int[] Indexes()
    {
        return __Indexes;
    }

}
