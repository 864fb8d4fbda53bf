/*
 * Holds a file's name, length and creation value, all fixed at construction and returned unchanged
 * by the getters.
 */
package DalmeTix;

public class FileOnTargetContainer
{
    private final String __Name;
    private final long __Length;
    private final long __Created;

    public FileOnTargetContainer(String name, long length, long created)
    {
        __Name = name;
        __Length = length;
        __Created = created;
    }

    public String Name() { return __Name; }

    public long Length() { return __Length; }

    public long Created() { return __Created; }
}
