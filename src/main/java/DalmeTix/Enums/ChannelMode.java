/*
 * Two channel modes: Device and FileOnMasterDevice.
 */
package DalmeTix.Enums;

public enum ChannelMode
{
    Device, FileOnMasterDevice
}
