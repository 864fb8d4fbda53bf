package DalmeTix.USB;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADisk;

// The unit's two USB ports: USB1 on the source side, USB2 on the target side
public class USBController extends ATAController
{
    public USBController()
    {
        for (int port = 0; port < 2; port++)
            __Channels.add(new USBChannel(this, port));
    }

    @Override
    public ATADisk FindSourceDisk()
    {
        ATADevice device = __Channels.get(0).MasterDevice();
        return device instanceof ATADisk ? (ATADisk)device : null;
    }
}
