/*
 * An immutable pair of a DiskResult and sector information, created only through the factory
 * methods.
 */
package Common;

import Common.Enums.DiskResult;

public class DiskResultWithData {
    private final DiskResult __DiskResult;
    private final int __SectorInfo;

    private DiskResultWithData(DiskResult diskResult, int sectorInfo) {
        __DiskResult = diskResult;
        __SectorInfo = sectorInfo;
    }

    public static DiskResultWithData Create(DiskResult diskResult, int sectorInfo) {
        return new DiskResultWithData(diskResult, sectorInfo);
    }

    //The result of an operation that gave no data
    public static DiskResultWithData CreateEmpty() {
        // Reported as DiskResult.Error with sector information 0, so callers treat it as a
        // failure.
        return Create(DiskResult.Error, 0);
    }

    public DiskResult DiskResult() {
        return __DiskResult;
    }

    public int SectorInfo() {
        return __SectorInfo;
    }
}
