/*
 * Holds an ATA status byte with its error register value and tests the status bits.
 */
package Common;

public class ATAStatus {
    private static final int BSY = 0x80;
    private static final int DRDY = 0x40;

    private final byte __Status;
    private final int __Error;

    private ATAStatus(byte status, int error) {
        __Status = status;
        __Error = error;
    }

    public static ATAStatus Create(byte status, int error) {
        return new ATAStatus(status, error);
    }

    public static ATAStatus ReadyStatus() {
        // 0x50 sets DRDY (0x40) and bit 0x10 with BSY clear, so IsReady is true for it.
        return Create((byte) 0x50, 0);
    }

    public byte Status() {
        return __Status;
    }

    public int Error() {
        return __Error;
    }

    public boolean IsReady() {
        // Ready means DRDY set and BSY clear. Status 0xD0 masks to 0xC0, not 0x40, so a busy drive
        // never counts as ready.
        return (__Status & (BSY | DRDY)) == DRDY;
    }
}
