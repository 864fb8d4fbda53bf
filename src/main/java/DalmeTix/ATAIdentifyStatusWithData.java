/*
 * Pairs an identify status with whatever the probe returned, which ATADiskHelper treats as NVMe
 * drive data, SCSI device info or raw IDENTIFY bytes. ModelSerialFirmwareEquals compares raw
 * IDENTIFY bytes with an existing ATADisk.
 */
package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

public class ATAIdentifyStatusWithData
{
    private final ATAIdentifyStatus __Status;
    private final Object __DeviceInfo;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, Object deviceInfo)
    {
        __Status = status;
        __DeviceInfo = deviceInfo;
    }

    public ATAIdentifyStatus Status() { return __Status; }

    public Object DeviceInfo() { return __DeviceInfo; }

    public boolean ModelSerialFirmwareEquals(ATADevice device)
    {
        // Any other device type, or DeviceInfo that is not a byte array (null included), answers
        // false instead of throwing.
        if (!(device instanceof ATADisk) || !(__DeviceInfo instanceof byte[]))
            return false;
        ATADisk disk = (ATADisk)device;
        byte[] identifyData = (byte[])__DeviceInfo;
        // All three strings, cut from the IDENTIFY bytes at ATADisk's offsets and lengths, must
        // equal the disk's current values.
        return ATADisk.IdentifyString(identifyData, ATADisk.MODEL_OFFSET, ATADisk.MODEL_LENGTH).equals(disk.Model())
            && ATADisk.IdentifyString(identifyData, ATADisk.SERIAL_OFFSET, ATADisk.SERIAL_LENGTH).equals(disk.SerialNumber())
            && ATADisk.IdentifyString(identifyData, ATADisk.FIRMWARE_OFFSET, ATADisk.FIRMWARE_LENGTH).equals(disk.FirmwareRevision());
    }
}
