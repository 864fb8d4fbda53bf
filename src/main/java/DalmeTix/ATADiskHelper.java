package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;

import drives.nvme.NvmeDisk;
import nvme.NvmeDrive;

public class ATADiskHelper
{
    public static ATADisk CreateDetectedDisk(ATAChannel channel, ATADeviceLocation location, ATADevice oldDevice, ATAIdentifyStatusWithData identifyResult)
    {
        if (identifyResult.DeviceInfo() instanceof NvmeDrive)
            return new NvmeDisk((NvmeDrive)identifyResult.DeviceInfo(), channel);
        if (!(identifyResult.DeviceInfo() instanceof byte[]))
            return null;
        return new ATADisk(channel, location, oldDevice.OSDeviceId(), (byte[])identifyResult.DeviceInfo());
    }
}
