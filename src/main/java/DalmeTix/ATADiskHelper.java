package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;

public class ATADiskHelper
{
    public static ATADisk CreateDetectedDisk(ATAChannel channel, ATADeviceLocation location, ATADevice oldDevice, ATAIdentifyStatusWithData identifyResult)
    {
        if (!(identifyResult.DeviceInfo() instanceof byte[]))
            return null;
        return new ATADisk(channel, location, oldDevice.OSDeviceId(), (byte[])identifyResult.DeviceInfo());
    }
}
