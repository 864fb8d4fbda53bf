/*
 * Carries the outcome of one ATA command: its ATAResult, elapsed time, sector information and the
 * shadow registers read back afterwards (error, LBA, sector count, status). Only the result is
 * fixed at construction. The other values are filled in later through the setters.
 */
package Common;

import Common.Enums.ATAResult;

public class ATAResultWithData {
    private final ATAResult __Result;
    private long __Time; //nanoseconds
    private int __SectorInfo;
    private int __Error;
    private long __LBA;
    private int __SectorCount;
    private byte __Status;

    public ATAResultWithData(ATAResult result, long time) {
        __Result = result;
        __Time = time;
    }

    /**
     * Returns a new object on each call, with ataOk, zero time and every other field zero.
     */
    public static ATAResultWithData EmptyOkResult() {
        return new ATAResultWithData(ATAResult.ataOk, 0);
    }

    public ATAResult Result() {
        return __Result;
    }

    public boolean IsOK() {
        return __Result == ATAResult.ataOk;
    }

    public long Time() {
        return __Time;
    }

    public void SetTime(long time) {
        __Time = time;
    }

    public int SectorInfo() {
        return __SectorInfo;
    }

    public void SetSectorInfo(int sectorInfo) {
        __SectorInfo = sectorInfo;
    }

    public long LBA() {
        return __LBA;
    }

    /**
     * Overwrites all four register values together, and LBA() returns the lba given here.
     */
    public void SetShadowRegisters(int error, long lba, int sectorCount, byte status) {
        __Error = error;
        __LBA = lba;
        __SectorCount = sectorCount;
        __Status = status;
    }
}
