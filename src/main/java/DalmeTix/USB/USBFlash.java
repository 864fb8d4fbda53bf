/*
 * Models a USB mass-storage device on top of USBDevice, speaking SCSI. The constructor probes
 * whether the device can only be opened read-only, and after that OpenDevice forces read-only
 * opens. After a successful inquiry in the base class, IdentifyDevice builds a SCSIDeviceInfo from
 * the inquiry bytes plus the sysfs serial and size files. That object feeds the model, serial,
 * revision and size accessors, and it decides between 10-byte and 16-byte read and write command
 * blocks.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.X11SDVRecognizer;

import Common.TalvodorLogger;
import Common.CommonConstants;
import Common.Helper;
import Common.Result;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class USBFlash extends USBDevice {
    private SCSIDeviceInfo __DeviceInformation = null;
    private boolean __IsReadOnlyMode = false;
    /**
     * Null means not yet checked; IsWDLocked fills it once.
     */
    private Boolean __IsWDLocked = null;

    public USBFlash(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        this(channel, deviceLetters, linuxDeviceId, BridgeType.Unknown);
    }

    public USBFlash(ATAChannel channel, String deviceLetters, int linuxDeviceId, BridgeType bridgeType) {
        super(channel, deviceLetters, linuxDeviceId, bridgeType);

        this.checkUSBInReadOnlyMode();
    }

    private void checkUSBInReadOnlyMode() {
        // Read-only when a read/write open fails (negative) but a read-only open succeeds; &&
        // means the second open only runs if the first failed. During construction
        // __IsReadOnlyMode is still false, so the override passes the flags through.
        this.__IsReadOnlyMode = (OpenDevice(true, true) < 0) && (OpenDevice(true, false) > -1);
    }

    public boolean IsWDLocked() {
        // The answer is computed once and cached, including the false that comes back when the
        // check throws.
        if (this.__IsWDLocked == null) {
            this.__IsWDLocked = UsbIsWdLocked();
        }

        return this.__IsWDLocked;
    }

    private boolean UsbIsWdLocked() {
        try {
            long idVendor = Channel().GetIdVendor();
            //Western Digital USB vendor id
            if (idVendor != 0x1058L) {
                return false;
            }

            String scsiDevPath = X11SDVRecognizer.ScsiUSBDevicePath(Channel());
            // A virtual CD present under the device's SCSI path is taken as the locked state.
            return X11SDVRecognizer.DoesVirtualCdExist(scsiDevPath);
        } catch (Throwable ex) {
            TalvodorLogger.WriteError(ex);
        }

        return false;
    }

    @Override
    public String GetInformationId() {
        return "USB Flash " + Integer.toString(this.__OSDeviceId);
    }

    /**
     * The inquiry fields have fixed widths and are padded with spaces, hence the trim; they are
     * decoded with the default charset.
     */
    private String GetModelFromInquiryData() {
        //Vendor identification: bytes 8-15, product identification: bytes 16-31
        byte[] vendor = Arrays.copyOfRange(this.__InquiryData, 8, 16);
        byte[] product = Arrays.copyOfRange(this.__InquiryData, 16, 32);

        return new String(vendor).trim() + " " + new String(product).trim();
    }

    private Result IdentifyDevice() {
        // Needs at least 36 bytes because the revision field ends at byte 35.
        if ((this.__InquiryData == null) || this.__InquiryData.length < 36) {
            return Result.Error;
        }

        // Set to an empty array so it is non-null but holds nothing.
        this.__IdentifyData = new byte[0];

        String model = GetModelFromInquiryData();
        boolean isNvmeToUsbAdapter = false;
        if (__Channel instanceof USBChannel) {
            isNvmeToUsbAdapter = ((USBChannel) __Channel).IsNvmeAdapter();
            if (isNvmeToUsbAdapter) {
                model = "NVMe to USB Adapter";
            }
        }

        //Product revision level: bytes 32-35
        byte[] revBytes = Arrays.copyOfRange(this.__InquiryData, 32, 36);
        String revision = new String(revBytes).trim();

        String serial = null;
        // The serial comes from the sysfs serial file first. A read error is logged, and the
        // base-class serial is tried further down.
        File fileWithSerial = new File(X11SDVRecognizer.USBDevicePath(Channel()) + "/serial");
        if (fileWithSerial.exists()) {
            try {
                serial = Helper.ReadTextFile(fileWithSerial).trim();
            } catch (IOException ex) {
                TalvodorLogger.WriteError(ex);
            }
        }

        String sectorsCountAsString = "";
        // For letters "b" this path ends in "/block/sdb".
        String blockDevicePath = X11SDVRecognizer.ScsiUSBDevicePath(Channel()) + "/block/sd" + this.__DeviceLetters;

        try {
            File fileWithSize = new File(blockDevicePath + "/size");

            // A missing size file fails identification before the serial fallback is even tried.
            if (!fileWithSize.exists()) {
                return Result.Error;
            }

            sectorsCountAsString = Helper.ReadTextFile(fileWithSize).trim();

            if (serial == null || serial.isEmpty()) {
                serial = (this.__SerialNumber == null) ? "" : this.__SerialNumber;
                if (serial.isEmpty()) {
                    return Result.Error;
                }
            }
        } catch (IOException ex) {
            TalvodorLogger.WriteError(ex);
            return Result.Error;
        }

        int physicalSectorSize = GetPhysicalSectorSize(blockDevicePath);
        // The sysfs size counts STANDARD_SECTOR_SIZE units; if that is 512 and SectorSize() is
        // 4096, 8,000,000 units give 8,000,000 × 512 / 4096 = 1,000,000 sectors. Text that is not
        // a number throws NumberFormatException out of this method.
        long sectorCount = Long.parseLong(sectorsCountAsString) * CommonConstants.STANDARD_SECTOR_SIZE / this.SectorSize();

        // The LBA48 flag is set once the count exceeds 0xFFFFFFFF, the largest 32-bit LBA. For
        // example, 4,294,967,296 sectors give true, which switches reads and writes to 16-byte
        // commands.
        this.__DeviceInformation = new SCSIDeviceInfo(model, serial, revision,
                sectorCount, this.SectorSize(), physicalSectorSize, this.__InquiryData, (sectorCount > 0xFFFFFFFFL),
                isNvmeToUsbAdapter, false);

        return Result.OK;
    }

    @Override
    protected byte[] CreateCommandBlockForReading(long LBA, int sectorsCount) {
        // Until identification succeeds the info is null, and the 10-byte form is used.
        if ((this.__DeviceInformation != null) && this.__DeviceInformation.IsLba48Supported()) {
            //SCSI READ 16
            return SCSIDisk.CreateScsi16CommandBlock((byte) 0x88, LBA, sectorsCount);
        }

        //SCSI READ 10
        return SCSIDisk.CreateScsi10CommandBlock((byte) 0x28, LBA, sectorsCount);
    }

    @Override
    protected byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount) {
        if ((this.__DeviceInformation != null) && this.__DeviceInformation.IsLba48Supported()) {
            //SCSI WRITE 16
            return SCSIDisk.CreateScsi16CommandBlock((byte) 0x8a, LBA, sectorsCount);
        }

        //SCSI WRITE 10
        return SCSIDisk.CreateScsi10CommandBlock((byte) 0x2a, LBA, sectorsCount);
    }

    @Override
    public String SerialNumber() {
        // These accessors return "" or 0 until IdentifyDevice or UpdateDeviceInformation has set
        // the info.
        if (this.__DeviceInformation == null) {
            return "";
        }

        return this.__DeviceInformation.Serial();
    }

    @Override
    public String Model() {
        if (this.__DeviceInformation == null) {
            return "";
        }

        return this.__DeviceInformation.Model();
    }

    @Override
    public String FirmwareRevision() {
        if (this.__DeviceInformation == null) {
            return "";
        }

        return this.__DeviceInformation.FirmwareRevision();
    }

    /**
     * Ignores its argument, so the identify data set in IdentifyDevice stays empty.
     */
    @Override
    public void UpdateIdentifyData(byte[] identifyData) {
    }

    @Override
    public long SectorCount() {
        if (this.__DeviceInformation == null) {
            return 0;
        }

        return this.__DeviceInformation.SectorsCount();
    }

    public SCSIDeviceInfo DeviceInformation() {
        return this.__DeviceInformation;
    }

    public boolean IsReadOnlyMode() {
        return this.__IsReadOnlyMode;
    }

    @Override
    public Result ScsiInquiry() {
        Result res = super.ScsiInquiry();

        if (res.OK()) {
            // Identification runs only after a successful inquiry, since it parses the inquiry
            // bytes.
            return IdentifyDevice();
        } else {
            return res;
        }
    }

    public void UpdateDeviceInformation(SCSIDeviceInfo deviceInfo) {
        // A null info throws NullPointerException. The inquiry data is replaced with the one the
        // info holds, so the two stay consistent.
        this.__DeviceInformation = Preconditions.checkNotNull(deviceInfo);
        SetInquiryData(deviceInfo.InquiryData());
    }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        // In read-only mode the requested flags are ignored. The value returned is the base
        // class's __OpenDeviceID, not the base call's return value.
        if (this.__IsReadOnlyMode) {
            super.OpenDevice(true, false);
        } else {
            super.OpenDevice(readMode, writeMode);
        }

        return this.__OpenDeviceID;
    }

    @Override
    public void Close(int deviceId) {
        super.Close(deviceId);
    }
}
