/*
 * Holds a run given by a starting VCN, a length and a tag, all fixed at construction.
 */
package DalmeTix.ImageFile;

public class Extent
{
    private final long __VCN;
    private final long __Length;
    private final long __Tag;

    public Extent(long vcn, long length, long tag)
    {
        __VCN = vcn;
        __Length = length;
        __Tag = tag;
    }

    public long GetVCN() { return __VCN; }

    public long GetLength() { return __Length; }

    public long GetTag() { return __Tag; }
}
