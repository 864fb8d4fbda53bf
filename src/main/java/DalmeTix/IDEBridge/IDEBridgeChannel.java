package DalmeTix.IDEBridge;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.ATAController;
import DalmeTix.Enums.PortCommutation;

// The IDE module's drive, seen through its IDE-to-SATA bridge on the AHCI host's port 6
public class IDEBridgeChannel extends AHCIChannel
{
    private static final int BRIDGE_PORT = 6;
    private static final int IDE_GPIO_INDEX = 8;

    IDEBridgeChannel(ATAController controller)
    {
        super(controller, PortCommutation.IDE, BRIDGE_PORT);
    }

    @Override
    public int GPIOIndex() { return IDE_GPIO_INDEX; }
}
