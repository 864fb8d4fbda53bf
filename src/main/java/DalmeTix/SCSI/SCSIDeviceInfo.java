/*
 * A record, set once in the constructor, of what a SCSI device reports: model, serial, firmware
 * revision, sector count, inquiry data, and whether LBA48 is supported.
 */
package DalmeTix.SCSI;

public class SCSIDeviceInfo
{
    private final String __Model;
    private final String __Serial;
    private final String __FirmwareRevision;
    private final long __SectorsCount;
    private final byte[] __InquiryData;
    private final boolean __IsLba48Supported;

    public SCSIDeviceInfo(String model, String serial, String firmwareRevision, long sectorsCount, int sectorSize, int physicalSectorSize,
                          byte[] inquiryData, boolean isLba48Supported, boolean isNvmeToUsbAdapter, boolean isWDLocked)
    {
        __Model = model;
        __Serial = serial;
        __FirmwareRevision = firmwareRevision;
        __SectorsCount = sectorsCount;
        __InquiryData = inquiryData;
        __IsLba48Supported = isLba48Supported;
    }

    public String Model() { return __Model; }

    public String Serial() { return __Serial; }

    public String FirmwareRevision() { return __FirmwareRevision; }

    public long SectorsCount() { return __SectorsCount; }

    /**
     * Returns the stored array itself, so any change made through it shows in this record.
     */
    public byte[] InquiryData() { return __InquiryData; }

    public boolean IsLba48Supported() { return __IsLba48Supported; }
}
