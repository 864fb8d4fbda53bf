/*
 * Base for a device in the master or slave slot of a channel, with an OS device id. The abort
 * state lives on the channel, so aborting either device stops work on both. The verify and
 * read-verify defaults return an error until a subclass overrides them.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;

import Common.ATAResultWithData;
import Common.CommonConstants;
import Common.Enums.ATAResult;

public abstract class ATADevice
{
    protected final ATAChannel __Channel;
    protected final ATADeviceLocation __Location;
    protected final int __OSDeviceId;

    public ATADevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId)
    {
        __Channel = channel;
        __Location = location;
        __OSDeviceId = osDeviceId;
    }

    public ATAChannel Channel() { return __Channel; }

    public ATADeviceLocation Location() { return __Location; }

    public int OSDeviceId() { return __OSDeviceId; }

    /**
     * Defaults to the standard sector size; ATADisk derives the logical size from its IDENTIFY
     * data instead.
     */
    public int SectorSize() { return CommonConstants.STANDARD_SECTOR_SIZE; }

    public void Stop() { }

    public void Uninstall() { }

    public void AbortCurrentOperation()
    {
        // Sets the channel's volatile flag directly; loops such as WaitRDY and TransferInChunks
        // clear it once they act on it.
        Channel().__IsAborted = true;
    }

    public void CancelAbortCurrentOperation()
    {
        Channel().CancelAbortCurrentOperation();
    }

    public boolean IsAborted() { return Channel().__IsAborted; }

    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException
    {
        return new ATAResultWithData(ATAResult.ataERR, 0);
    }

    public ATAResultWithData ReadVerifyLBA28(long LBA, short LBCount, int timeOut)
    {
        return new ATAResultWithData(ATAResult.ataERR, 0);
    }

    public ATAResultWithData ReadVerifyLBA48(long LBA, short LBCount, int timeOut)
    {
        return new ATAResultWithData(ATAResult.ataERR, 0);
    }
}
