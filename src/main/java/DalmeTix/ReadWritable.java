/*
 * Declares the operations a drive offers for copying: reset, power, a readiness wait, sector
 * writes from and reads into copy buffers, an immediate status read, and abort control, along with
 * the channel, index and location the drive sits at.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;

import java.io.IOException;

public interface ReadWritable
{
    void Reset();

    ATAChannel Channel();

    byte Index();

    ATADeviceLocation Location();

    ATAResult WaitRDY(int timeOut);

    void SetPower(boolean value);

    DiskResultWithData Write(CopyBuffer buffer, long LBA, int LBCount, int timeOut) throws ATADeviceException, IOException;

    CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException;

    ATAStatus ReadStatusImmediate();

    void AbortCurrentOperation();

    void CancelAbortCurrentOperation();

    void FreeAllCopyBuffers();

    int SectorSize();
}
