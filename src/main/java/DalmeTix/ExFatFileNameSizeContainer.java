/*
 * Immutable holder of an exFAT file preview outcome and a size, both set in the constructor and
 * read through two getters.
 */
package DalmeTix;

import DalmeTix.Enums.ExFatFilePreviewResult;

public class ExFatFileNameSizeContainer
{
    private final ExFatFilePreviewResult __Result;
    private final long __Size;

    public ExFatFileNameSizeContainer(ExFatFilePreviewResult result, long size)
    {
        __Result = result;
        __Size = size;
    }

    public ExFatFilePreviewResult Result() { return __Result; }

    public long Size() { return __Size; }
}
