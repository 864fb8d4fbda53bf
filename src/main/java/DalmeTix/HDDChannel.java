/*
 * Serves as the base for hard-disk channels and adds two helpers over ATAChannel: sending a
 * command whose transfer size is taken from its data array, and a hard reset of the master
 * location.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;

public abstract class HDDChannel extends ATAChannel
{
    public HDDChannel(ATAController controller, PortCommutation port, int index)
    {
        super(controller, port, index);
    }

    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters registers, byte[] byteData, DataDirection direction, int rdyTimeout)
    {
        // A null array is sent with a transfer size of 0.
        return ProcessATACommand(registers, byteData, direction, rdyTimeout, byteData == null ? 0 : byteData.length);
    }

    public void HardReset()
    {
        Reset(ATADeviceLocation.dlMaster);
    }
}
