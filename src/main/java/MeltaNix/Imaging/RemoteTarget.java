/*
 * A ReadWritable that stands for a target on the PC. Write copies the block's data into a buffer
 * of its own and passes it to the imager with the block's LBA and count, reporting Ok at once.
 * Read always throws. Every other device member is a no-op or a fixed value, with the standard
 * sector size.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWritable;

import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CommonConstants;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

/**
 * A target on the PC (an image file or a device of the PC, by its name there): a copy of each write's data is sent
 * to the PC, and their results come with RemoteImager.WriteRemoteTargets.
 */
class RemoteTarget implements ReadWritable
{
    private final String            __Name;
    private final RemoteImager      __RemoteImager;
    private final RemoteTargetType  __Type;

    RemoteTarget(String name, RemoteImager remoteImager, RemoteTargetType type)
    {
        __Name = name;
        __RemoteImager = remoteImager;
        __Type = type;
    }

    @Override
    public DiskResultWithData Write(CopyBuffer buffer, long lba, int sectorCount, int timeout)
    {
        // The data goes in a separate buffer, so the caller's buffer stays with the caller after
        // Write returns.
        CopyBuffer copy = CopyBufferManager.Instance().Allocate(this);
        // Only sectorCount × SectorSize() bytes are copied from offset 0. The limit marks that
        // length, so 8 sectors give 8 × SectorSize() bytes.
        copy.Buffer().put(0, buffer.Buffer(), 0, sectorCount * SectorSize()).limit(sectorCount * SectorSize());
        __RemoteImager.SendBlockRemote(new Block(lba, sectorCount), copy);
        // Ok with 0 is returned before the PC has written anything.
        return DiskResultWithData.Create(DiskResult.Ok, 0);
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException
    {
        // A remote target is never read, so any Read fails.
        throw new ATADeviceException("The remote target " + __Name + " (" + __Type + ") is not read.");
    }

    @Override public void Reset() { }
    @Override public ATAChannel Channel() { return null; }
    @Override public byte Index() { return 0; }
    @Override public ATADeviceLocation Location() { return ATADeviceLocation.dlMaster; }
    @Override public ATAResult WaitRDY(int timeOut) { return ATAResult.ataOk; }
    @Override public void SetPower(boolean value) { }
    @Override public ATAStatus ReadStatusImmediate() { return ATAStatus.ReadyStatus(); }
    @Override public void AbortCurrentOperation() { }
    @Override public void CancelAbortCurrentOperation() { }
    @Override public void FreeAllCopyBuffers() { }
    /**
     * The sector size is fixed, whatever the target's name or type.
     */
    @Override public int SectorSize() { return CommonConstants.STANDARD_SECTOR_SIZE; }
}
