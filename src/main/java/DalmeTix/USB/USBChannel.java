/*
 * One of the unit's USB ports, reached through the SCSI layer. Sysfs tells whether a USB device is
 * plugged in, its vendor and product ids, and which sd block device and SCSI host it became.
 * WaitDeviceAttached polls for the block device. IdentifyDevice then probes it first as an ATA
 * drive behind a pass-through bridge and otherwise as a plain SCSI disk, each time through a
 * short-lived disk object whose handle it closes at once.
 */
package DalmeTix.USB;

import DalmeTix.ATAController;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.System.X11SDVRecognizer;

import Common.Helper;
import Common.Result;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class USBChannel extends SCSIChannel
{
    // the USB ports' GPIO lines follow the six SATA ports'
    private static final int FIRST_GPIO_INDEX = 6;
    /**
     * Milliseconds, measured on the wall clock, that WaitDeviceAttached waits for the block
     * device.
     */
    private static final int MAX_DEVICE_ATTACHED_TIME = 5000;
    // USB to NVMe bridges (vendor, product): JMicron JMS583, ASMedia ASM2362, Realtek RTL9210
    private static final long[][] NVME_ADAPTERS = { { 0x152D, 0x0583 }, { 0x174C, 0x2362 }, { 0x0BDA, 0x9210 } };

    public USBChannel(ATAController controller, int index)
    {
        super(controller, PortCommutation.USB, index);
    }

    @Override
    public int GPIOIndex() { return FIRST_GPIO_INDEX + Index(); }

    @Override
    public boolean IsTarget() { return Index() == 1; }

    public long GetIdVendor() { return ReadId("idVendor"); }

    public long GetIdProduct() { return ReadId("idProduct"); }

    private long ReadId(String name)
    {
        try
        {
            // Sysfs gives the id as hex text, so "152d" reads as 0x152D; the result is -1 when the
            // file can't be read or parsed.
            return Long.parseLong(Helper.ReadTextFile(new File(X11SDVRecognizer.USBDevicePath(this) + "/" + name)).trim(), 16);
        }
        catch (IOException | NumberFormatException ex)
        {
            return -1;
        }
    }

    public boolean IsNvmeAdapter()
    {
        long vendor = GetIdVendor();
        long product = GetIdProduct();
        // An unreadable id is -1 and matches no entry, so it gives false.
        return Arrays.stream(NVME_ADAPTERS).anyMatch(id -> id[0] == vendor && id[1] == product);
    }

    // the letters of the port's block device sd<letters>, null without one
    public String DeviceLetters()
    {
        String scsiDevice = X11SDVRecognizer.ScsiUSBDevicePath(this);
        String[] blockDevices = scsiDevice == null ? null : new File(scsiDevice, "block").list();
        // The block folder's first entry, such as "sdb", loses its "sd" prefix to give "b".
        return blockDevices == null || blockDevices.length == 0 ? null : blockDevices[0].substring(2);
    }

    // the SCSI host of the port's device
    public int LinuxId()
    {
        // The folder is named host:channel:target:lun, so "6:0:0:0" gives 6. A SCSI device must be
        // present on the port, which IdentifyDevice has already checked through DeviceLetters.
        return Integer.parseInt(new File(X11SDVRecognizer.ScsiUSBDevicePath(this)).getName().split(":")[0]);
    }

    @Override
    public boolean IsDeviceAttached() { return IsDeviceAttached(false); }

    // withDisk: a device that the SCSI layer has made a block device of
    public boolean IsDeviceAttached(boolean withDisk)
    {
        // Without withDisk, a USB device counts as attached even before a block device exists for
        // it.
        return withDisk ? DeviceLetters() != null : X11SDVRecognizer.USBDevicePath(this) != null;
    }

    @Override
    public boolean WaitDeviceAttached()
    {
        long end = System.currentTimeMillis() + MAX_DEVICE_ATTACHED_TIME;
        while (!IsDeviceAttached(true))
        {
            // Returns false on abort or after the deadline; the abort flag is read on every pass.
            if (__IsAborted || System.currentTimeMillis() > end)
                return false;
            Helper.ThreadSleep(50);
        }
        return true;
    }

    // a drive behind a SAT bridge answers IDENTIFY through ATA PASS-THROUGH: its IDENTIFY data;
    // else a disk that answers INQUIRY: its SCSIDeviceInfo
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeOut)
    {
        String letters = DeviceLetters();
        if (letters == null)
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, null);
        ATAPassThroughDisk disk = new ATAPassThroughDisk(this, letters, LinuxId());
        Result identify = disk.Identify();
        // The handle is closed before the result is checked, so neither probe leaves the device
        // open.
        disk.Close(disk.DeviceHandle());
        if (identify.OK())
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, disk.IdentifyData());
        USBFlash flash = new USBFlash(this, letters, LinuxId());
        Result inquiry = flash.ScsiInquiry();
        flash.Close(flash.DeviceHandle());
        if (inquiry.IsNotOK())
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, null);
        return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, flash.DeviceInformation());
    }
}
