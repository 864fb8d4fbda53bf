package DalmeTix.System;

import DalmeTix.AHCI.ProxySataController;
import DalmeTix.AHCI.SourceSataController;
import DalmeTix.AHCI.TargetSataController;
import DalmeTix.ATAController;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IDEBridge.IDEBridgeController;
import DalmeTix.USB.USBController;

import drives.nvme.NvmeController;

import java.util.ArrayList;

public class DeviceRecognizer
{
    // the SATA ports, the USB ports, the NVMe cards in the extension slots, then the IDE bridge when its module is plugged in
    public ATAController[] Find()
    {
        ArrayList<ATAController> controllers = new ArrayList<>();
        controllers.add(new ProxySataController(new SourceSataController(), new TargetSataController()));
        controllers.add(new USBController());
        controllers.addAll(NvmeController.FindControllers());
        if (GPIOMediator.Instance().IdeUnitState().IsAttached())
            controllers.add(new IDEBridgeController());
        return controllers.toArray(new ATAController[0]);
    }
}
