/*
 * Groups AHCI ports 3 to 5 as the target side, which offers no source disk.
 */
package DalmeTix.AHCI;

import DalmeTix.ATADisk;

public class TargetSataController extends SataController
{
    public TargetSataController()
    {
        super("Target SATA Controller", "Target SATA", 3, 3);
    }

    @Override
    public ATADisk FindSourceDisk()
    {
        return null;
    }
}
