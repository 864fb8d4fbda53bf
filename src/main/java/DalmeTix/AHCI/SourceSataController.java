/*
 * Groups AHCI ports 0 to 2 as the source side. It offers as source disk the first of those ports
 * whose master device is an ATA disk, or null when none is.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;

public class SourceSataController extends SataController
{
    public SourceSataController()
    {
        super("Source SATA Controller", "Source SATA", 0, 3);
    }

    @Override
    public ATADisk FindSourceDisk()
    {
        for (ATAChannel channel : __Channels)
            if (channel.MasterDevice() instanceof ATADisk)
                return (ATADisk)channel.MasterDevice();
        return null;
    }
}
