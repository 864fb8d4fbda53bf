/*
 * Serves sector reads of a fragmented image from a window of 128 sectors that starts on a multiple
 * of 128. The window is refilled through the parent's read whenever a read falls into another
 * window, and reads that run past the window's end go straight to the parent. The method is
 * synchronized because every caller shares the window and its start.
 */
package DalmeTix.ImageFile;

import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;

import Common.CommonConstants;

import java.io.IOException;
import java.nio.ByteBuffer;

// keeps the last window of sectors read, for the many small reads of an image reader
public class CachedFragmentedImageFile extends FragmentedImageFile
{
    private static final int WINDOW_SECTORS = 128;

    private final ByteBuffer __Window;
    /**
     * Start sector of the window now held; -1 means no window is valid.
     */
    private long __WindowLBA = -1;

    public CachedFragmentedImageFile(ATADevice underlyingDisk, ExtentList extents) throws ATADeviceException, IOException
    {
        super(underlyingDisk, extents);
        __Window = ByteBuffer.allocateDirect(WINDOW_SECTORS * CommonConstants.STANDARD_SECTOR_SIZE);
    }

    @Override
    public synchronized int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        // Example: LBA 300 gives windowLBA 256. A 5-sector read ends at 305, within 384, so the
        // window serves it; a 90-sector read ends at 390 and goes to the parent.
        long windowLBA = LBA - LBA % WINDOW_SECTORS;
        if (LBA + LBCount > windowLBA + WINDOW_SECTORS)
            return super.DoReadSectors(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, timeout);
        if (windowLBA != __WindowLBA)
        {
            // The start is cleared before the refill, so a failed read leaves no stale start that
            // a later call could match.
            __WindowLBA = -1;
            __Window.clear();
            // The last window of the image may be shorter than 128 sectors, so count is limited to
            // the sectors left.
            int count = (int)Math.min(WINDOW_SECTORS, SectorCount() - windowLBA);
            int result = super.DoReadSectors(__Window, deviceId, LBA48Supported, useDMA, windowLBA, count, timeout);
            if (result != 0)
                return result;
            __WindowLBA = windowLBA;
        }
        // An absolute bulk put: neither buffer's position moves, and the copy starts at the
        // requested sector's byte offset inside the window.
        buffer.put(buffer.position(), __Window, (int)(LBA - windowLBA) * CommonConstants.STANDARD_SECTOR_SIZE, LBCount * CommonConstants.STANDARD_SECTOR_SIZE);
        return 0;
    }
}
