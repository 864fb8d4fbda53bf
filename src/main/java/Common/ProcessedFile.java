/*
 * Records one file's id, processing result and checksum text, all fixed at construction.
 */
package Common;

import Common.Enums.DiskResult;

public class ProcessedFile {
    private final long __Id;
    private final DiskResult __Result;
    private final String __Checksum;

    public ProcessedFile(long id, DiskResult result, String checksum) {
        __Id = id;
        __Result = result;
        __Checksum = checksum;
    }
}
