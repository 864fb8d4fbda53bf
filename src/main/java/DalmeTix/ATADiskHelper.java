/*
 * Builds the disk object for a newly identified device, choosing the class from the runtime type
 * of the identify result's DeviceInfo and from whether the channel is USB. The checks run in a
 * fixed order: NVMe drive data wins on any channel, SCSI device info on a USB channel gives a
 * USBFlash, and raw IDENTIFY bytes give a pass-through disk on USB or a plain ATADisk elsewhere.
 * Any other DeviceInfo type, null included, yields null.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.USB.USBChannel;
import DalmeTix.USB.USBFlash;

import drives.nvme.NvmeDisk;
import nvme.NvmeDrive;

public class ATADiskHelper
{
    // on a USB port: a drive behind a SAT bridge (IDENTIFY data) or a disk known from INQUIRY (SCSIDeviceInfo)
    public static ATADisk CreateDetectedDisk(ATAChannel channel, ATADeviceLocation location, ATADevice oldDevice, ATAIdentifyStatusWithData identifyResult)
    {
        if (identifyResult.DeviceInfo() instanceof NvmeDrive)
            return new NvmeDisk((NvmeDrive)identifyResult.DeviceInfo(), channel);
        if (channel instanceof USBChannel && identifyResult.DeviceInfo() instanceof SCSIDeviceInfo)
        {
            USBFlash flash = new USBFlash(channel, ((USBChannel)channel).DeviceLetters(), ((USBChannel)channel).LinuxId());
            flash.UpdateDeviceInformation((SCSIDeviceInfo)identifyResult.DeviceInfo());
            return flash;
        }
        if (!(identifyResult.DeviceInfo() instanceof byte[]))
            return null;
        if (channel instanceof USBChannel)
        {
            ATAPassThroughDisk disk = new ATAPassThroughDisk(channel, ((USBChannel)channel).DeviceLetters(), ((USBChannel)channel).LinuxId());
            disk.UpdateIdentifyData((byte[])identifyResult.DeviceInfo());
            // Only the pass-through branch opens its device before returning it.
            disk.OpenDevice(true, true);
            return disk;
        }
        // oldDevice must be non-null on this path, because its OS device id is carried over to the
        // new disk.
        return new ATADisk(channel, location, oldDevice.OSDeviceId(), (byte[])identifyResult.DeviceInfo());
    }
}
