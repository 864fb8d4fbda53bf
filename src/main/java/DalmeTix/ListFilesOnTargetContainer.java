/*
 * Holds the outcome of listing files on a target: a result code, the files found and the free
 * space. The list is kept as passed, with no copy.
 */
package DalmeTix;

import DalmeTix.Enums.ListFilesOnTargetResult;

import java.util.Collections;
import java.util.List;

public class ListFilesOnTargetContainer
{
    private final ListFilesOnTargetResult __Result;
    private final List<FileOnTargetContainer> __Files;
    private final long __FreeSpace;

    public ListFilesOnTargetContainer(ListFilesOnTargetResult result)
    {
        // A result alone gives an empty, unmodifiable list and zero free space.
        this(result, Collections.emptyList(), 0);
    }

    public ListFilesOnTargetContainer(ListFilesOnTargetResult result, List<FileOnTargetContainer> files, long freeSpace)
    {
        __Result = result;
        __Files = files;
        __FreeSpace = freeSpace;
    }

    public ListFilesOnTargetResult Result() { return __Result; }

    public List<FileOnTargetContainer> Files() { return __Files; }

    public long FreeSpace() { return __FreeSpace; }
}
