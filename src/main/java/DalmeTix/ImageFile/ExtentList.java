/*
 * Holds a fixed array of extents, finding the one that holds an address and summing their lengths.
 */
package DalmeTix.ImageFile;

public class ExtentList
{
    private final Extent[] __Extents;

    public ExtentList(Extent[] extents)
    {
        __Extents = extents;
    }

    public Extent[] GetExtents() { return __Extents; }

    public int MappingIndexFor(long lba)
    {
        // Each range is half-open, so VCN 100 with length 8 covers 100 to 107; the first match
        // wins, and -1 comes back when none matches.
        for (int i = 0; i < __Extents.length; i++)
            if (lba >= __Extents[i].GetVCN() && lba < __Extents[i].GetVCN() + __Extents[i].GetLength())
                return i;
        return -1;
    }

    public long GetMappingLength()
    {
        long length = 0;
        for (Extent extent : __Extents)
            length += extent.GetLength();
        return length;
    }
}
