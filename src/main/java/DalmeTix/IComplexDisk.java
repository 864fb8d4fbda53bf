/*
 * Implemented by disks that wrap another ATADisk and expose it.
 */
package DalmeTix;

public interface IComplexDisk
{
    ATADisk GetUnderlyingDisk();
}
