/*
 * Immutable settings of one sector read: 48-bit addressing or not, start LBA, sector count and
 * timeout.
 */
package Common;

public class ReadModel {
    private final boolean __Lba48;
    /**
     * A boxed Long, so it may be null.
     */
    private final Long __Lba;
    private final short __LbaCount;
    private final int __Timeout;

    public ReadModel(boolean lba48, Long lba, short lbaCount, int timeout) {
        __Lba48 = lba48;
        __Lba = lba;
        __LbaCount = lbaCount;
        __Timeout = timeout;
    }

    public boolean isLba48() {
        return __Lba48;
    }

    public Long getLba() {
        return __Lba;
    }

    public short getLbaCount() {
        return __LbaCount;
    }

    public int getTimeout() {
        return __Timeout;
    }
}
