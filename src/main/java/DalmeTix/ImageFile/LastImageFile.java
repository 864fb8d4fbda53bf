/*
 * A record of an image file's name, size and sector size, all set once by the constructor and only
 * read afterwards.
 */
package DalmeTix.ImageFile;

public class LastImageFile
{
    private final String __Name;
    private final long __Size;
    private final int __SectorSize;

    public LastImageFile(String name, long size, int sectorSize)
    {
        __Name = name;
        __Size = size;
        __SectorSize = sectorSize;
    }

    public String GetName() { return __Name; }

    public long GetSize() { return __Size; }

    public int SectorSize() { return __SectorSize; }
}
