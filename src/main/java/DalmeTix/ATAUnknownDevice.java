/*
 * Stands for a device of unknown kind, keeping only its channel, location and OS device id.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;

public class ATAUnknownDevice extends ATADevice
{
    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId)
    {
        super(channel, location, osDeviceId);
    }
}
