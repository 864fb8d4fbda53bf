/*
 * Two device locations on a channel: master and slave.
 */
package DalmeTix.Enums;

public enum ATADeviceLocation
{
    dlMaster, dlSlave
}
