/*
 * A SCSIDisk on a USB port whose Channel() returns the port as its USBChannel.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.SCSIDisk;

public class USBDevice extends SCSIDisk implements USBDisk
{
    public USBDevice(ATAChannel channel, String deviceLetters, int linuxDeviceId, BridgeType bridgeType)
    {
        super(channel, deviceLetters, linuxDeviceId);
    }

    @Override
    public USBChannel Channel() { return (USBChannel)__Channel; }
}
