package DalmeTix.IDEBridge;

import DalmeTix.ATADisk;
import DalmeTix.ATAController;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;

public class IDEBridgeController extends ATAController
{
    public IDEBridgeController()
    {
        __Channels.add(new IDEBridgeChannel(this));
    }

    public IDEBridgeChannel SourceChannel()
    {
        return (IDEBridgeChannel)__Channels.get(0);
    }

    // the module is plugged in
    public void Initialize()
    {
        SourceChannel().Reset(ATADeviceLocation.dlMaster);
    }

    // the module is taken out, and its drive with it
    @Override
    public void Close()
    {
        SourceChannel().SetMasterDevice(new ATAUnknownDevice(SourceChannel(), ATADeviceLocation.dlMaster, SourceChannel().MasterDevice().OSDeviceId()));
    }

    // the module is powered from the first SATA port's line
    public void OnPowerChanged(boolean enabled)
    {
        SourceChannel().OnPowerChange(enabled);
    }

    @Override
    public ATADisk FindSourceDisk()
    {
        return SourceChannel().MasterDevice() instanceof ATADisk ? (ATADisk)SourceChannel().MasterDevice() : null;
    }
}
