/*
 * Base of one ATA channel. It holds the controller, two device slots (master and slave) and
 * per-channel state: the mode, the last image file and an image's extent list. Subclasses supply
 * register access, status, reset and device attachment. The default command methods here fail with
 * an error, so IdentifyDevice and SpinDown do real work only once a subclass implements
 * ProcessATACommand. The volatile abort flag is set through ATADevice.AbortCurrentOperation and
 * cleared by whichever loop notices it.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.ImageFile.Extent;
import DalmeTix.ImageFile.ExtentList;
import DalmeTix.ImageFile.LastImageFile;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ATAChannel
{
    /**
     * Counts the channels created in this process, across all controllers.
     */
    private static final AtomicInteger __ChannelCount = new AtomicInteger();

    protected final ATAController __Controller;
    protected ATADevice[] __Devices;
    /**
     * Abort request shared by both devices of the channel; ATADevice sets it, and the wait or
     * transfer loop that observes it clears it.
     */
    protected volatile boolean __IsAborted;

    private final PortCommutation __Port;
    private final int __Index;
    /**
     * Creation order modulo 8, so values repeat across channels. The first channel gets 0, the
     * ninth gets 0 again and the eleventh (count 10) gets 2.
     */
    private final int __UniqueIndex = __ChannelCount.getAndIncrement() % 8;
    private volatile ChannelMode __ChannelMode = ChannelMode.Device;
    private volatile LastImageFile __LastImageFile;
    private volatile ExtentList __Extents;

    public ATAChannel(ATAController controller, PortCommutation port, int index)
    {
        __Controller = controller;
        __Port = port;
        __Index = index;
        // Each slot starts as an unknown device with OS device id -1, so MasterDevice and
        // SlaveDevice return an object before any device is set.
        __Devices = new ATADevice[] { new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, -1), new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, -1) };
    }

    public ATAController Controller() { return __Controller; }

    public PortCommutation Port() { return __Port; }

    public int Index() { return __Index; }

    public int UniqueIndex() { return __UniqueIndex; }

    public int GPIOIndex() { return -1; }

    public boolean IsTarget() { return false; }

    public ATADevice[] Devices() { return __Devices; }

    public ATADevice MasterDevice() { return __Devices[0]; }

    public ATADevice SlaveDevice() { return __Devices[1]; }

    public void SetMasterDevice(ATADevice device) { __Devices[0] = device; }

    public void SetSlaveDevice(ATADevice device) { __Devices[1] = device; }

    public ChannelMode GetChannelMode() { return __ChannelMode; }

    public void SetChannelMode(ChannelMode mode) { __ChannelMode = mode; }

    public LastImageFile GetLastImageFile() { return __LastImageFile; }

    public void SetLastImageFile(LastImageFile file) { __LastImageFile = file; }

    public ExtentList GetExtents() { return __Extents; }

    // fileInfo: file name, file size, then the first LBA and the sector count of each extent of the file, in file order
    public void SetExtents(Object[] fileInfo)
    {
        // Two leading entries, then pairs, so the extent count is (length - 2) / 2, and the values
        // must be boxed Long. For example, {name, size, 100L, 8L, 500L, 4L} gives file sector 0
        // for 8 sectors at LBA 100 and file sector 8 for 4 sectors at LBA 500.
        Extent[] extents = new Extent[(fileInfo.length - 2) / 2];
        long vcn = 0;
        for (int i = 0; i < extents.length; i++)
        {
            long length = (Long)fileInfo[3 + 2 * i];
            extents[i] = new Extent(vcn, length, (Long)fileInfo[2 + 2 * i]);
            vcn += length;
        }
        // The whole list is replaced at once through the volatile field, so readers see either the
        // old list or the new one.
        __Extents = new ExtentList(extents);
    }

    /**
     * 0xA0 selects the master and 0xB0 the slave through bit 4 of the Device register; bits 7 and
     * 5 are set in both.
     */
    public void SelectMaster() { WriteB(IDERegister.Device, (byte)0xA0); }

    public void SelectSlave() { WriteB(IDERegister.Device, (byte)0xB0); }

    public abstract byte ReadB(IDERegister register);

    public abstract short ReadW(IDERegister register, ATADeviceLocation location);

    public abstract void WriteB(IDERegister register, byte value);

    public abstract void WriteW(IDERegister register, short value);

    public abstract ATAStatus ReadStatusImmediate(ATADeviceLocation location);

    public abstract void Reset(ATADeviceLocation location);

    public abstract boolean IsDeviceAttached();

    public abstract boolean WaitDeviceAttached();

    /**
     * Both default to the immediate status; a subclass can override each on its own.
     */
    public ATAStatus ReadStatus(ATADeviceLocation location) { return ReadStatusImmediate(location); }

    public ATAStatus GetStatusForMonitor(ATADeviceLocation location) { return ReadStatusImmediate(location); }

    /**
     * Initializing a channel defaults to resetting the device.
     */
    public void InitChannel(ATADeviceLocation location) { Reset(location); }

    public ATAResult WaitRDY(ATADeviceLocation location, int timeOut)
    {
        // Polls the status every 10 ms until ready. An abort request is consumed and reported as
        // ataUserAborted, and it is checked before the deadline, so it wins even after time is up.
        // An interrupted sleep also ends the wait as ataUserAborted.
        long end = System.currentTimeMillis() + timeOut;
        while (!ReadStatusImmediate(location).IsReady())
        {
            if (__IsAborted)
            {
                CancelAbortCurrentOperation();
                return ATAResult.ataUserAborted;
            }
            if (System.currentTimeMillis() > end)
                return ATAResult.ataRDYTimeout;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                return ATAResult.ataUserAborted;
            }
        }
        return ATAResult.ataOk;
    }

    /**
     * True while any disk on the channel is inside a transfer; ATADisk keeps its busy flag set for
     * the length of TransferInChunks.
     */
    public boolean IsCommandRunning()
    {
        for (ATADevice device : __Devices)
            if (device instanceof ATADisk && ((ATADisk)device).IsBusy())
                return true;
        return false;
    }

    public void CancelAbortCurrentOperation() { __IsAborted = false; }

    // IDENTIFY DEVICE; a device that aborts it and answers IDENTIFY PACKET DEVICE is a CD-ROM
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeOut)
    {
        // Bit 4 of the Device register selects the slave.
        int device = location == ATADeviceLocation.dlSlave ? 0x10 : 0;
        byte[] data = new byte[512];
        // 0xEC is IDENTIFY DEVICE. The same 512-byte buffer is reused for the packet retry.
        ATAResult result = ProcessATACommand(new ATARegisters(0, 0, 0, 0, 0, device, 0xEC), data, DataDirection.ddIn, timeOut, data.length).Result();
        // Only a plain error triggers the 0xA1 retry; a timeout or abort does not. A failed retry
        // falls through to idsNotDetected.
        if (result == ATAResult.ataERR && ProcessATACommand(new ATARegisters(0, 0, 0, 0, 0, device, 0xA1), data, DataDirection.ddIn, timeOut, data.length).IsOK())
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsCDROMDetected, data);
        // Any result other than ok, error or abort, such as a RDY timeout, maps to idsTimeout.
        // Data comes back only when a device is detected.
        switch (result)
        {
            case ataOk:
                return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, data);
            case ataERR:
                return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, null);
            case ataUserAborted:
                return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsAborted, null);
            default:
                return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsTimeout, null);
        }
    }

    public void SpinDown(ATADeviceLocation location, int timeOut)
    {
        // 0xE0 is STANDBY IMMEDIATE, sent with no data; its result is ignored.
        ProcessATACommand(new ATARegisters(0, 0, 0, 0, 0, location == ATADeviceLocation.dlSlave ? 0x10 : 0, 0xE0), null, DataDirection.ddNone, timeOut, 0);
    }

    // a channel without an ATA transport answers every command with an error
    public ATAResultWithData ProcessATACommand(ATARegisters registers, byte[] byteData, DataDirection direction, int rdyTimeout, int transferSize)
    {
        return new ATAResultWithData(ATAResult.ataERR, 0);
    }

    /**
     * The 48-bit form fails the same way here.
     */
    public ATAResultWithData ProcessATACommand48(ATARegisters registersLo, ATARegisters registersHi, byte[] byteData, DataDirection direction, int rdyTimeout, int transferSize)
    {
        return new ATAResultWithData(ATAResult.ataERR, 0);
    }

    /**
     * Direct sector access is not supported at this level: a read gives an error and a write gives
     * -1.
     */
    public ATAResultWithData ReadSectorDirect()
    {
        return new ATAResultWithData(ATAResult.ataERR, 0);
    }

    public int WriteSectorDirect(byte[] data)
    {
        return -1;
    }
}
