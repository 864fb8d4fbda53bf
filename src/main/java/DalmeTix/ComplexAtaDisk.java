/*
 * Presents an existing ATADisk as a new disk object layered over it. It is built from the
 * underlying disk's channel, location, OS device id and identify data, and most calls are
 * forwarded unchanged to that disk. The four sector read and write methods work differently. Under
 * a private lock, each one installs this object as the underlying disk's command factory, runs the
 * underlying disk's own read or write, and then restores the previous factory in a finally block.
 * This reuses the underlying disk's transfer logic while the read/write commands come from this
 * object.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import java.io.IOException;

public abstract class ComplexAtaDisk extends ATADisk implements IComplexDisk
{
    /**
     * The wrapped disk. Every forwarding method and every factory swap below targets this one
     * instance, fixed at construction.
     */
    protected final ATADisk __UnderlyingDisk;
    
    /**
     * Built once in the constructor and returned unchanged by GetInformationId.
     */
    private final String __InformationId;
    
    /**
     * Serialises the four factory-swapping read/write methods of this wrapper. Without it, two
     * overlapping calls could capture each other's temporary factory and leave the wrong one
     * installed after both finish. The lock belongs to this wrapper, so it orders only calls made
     * through it.
     */
    private final Object __CommandFactoryChangeLock = new Object();
    
    public ComplexAtaDisk(ATADisk underlyingDisk, String informationId) throws ATADeviceException, IOException
    {
        // The superclass is initialised from the underlying disk's own channel, location, OS
        // device id and identify data, so both objects describe the same device.
        super(underlyingDisk.Channel(), underlyingDisk.Location(), underlyingDisk.OSDeviceId(), underlyingDisk.IdentifyData(), false);
        
        // Nests the underlying disk's id inside the given label. For example, label "A" over a
        // disk whose id is "B" gives "A (B)", and a second wrapper labelled "C" over that gives "C
        // (A (B))".
        __InformationId = String.format("%s (%s)", informationId, underlyingDisk.GetInformationId());
        __UnderlyingDisk = underlyingDisk;
    }

    @Override
    public final String GetInformationId() { return __InformationId; }
    
    @Override
    public ATADisk GetUnderlyingDisk() { return __UnderlyingDisk; }
    
    @Override
    public ATAResultWithData SetMaxAddress(long LBA)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result ReadDeviceConfigurationOverlay()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResult MakeBadSCT(long LBA, int timeOut)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadLong(long LBA, int timeOut)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short LBCount, int timeOut)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short LBCount, int timeOut)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadVerify(long LBA, short LBCount, int timeOut)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void SetPower(boolean value)
    {
        // Power control goes straight to the underlying disk, because this wrapper has no channel
        // of its own.
        __UnderlyingDisk.SetPower(value);
    }

    @Override
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOutInSeconds, boolean useReadLong) throws ATADeviceException
    {
        // The whole capture, swap, transfer and restore sequence runs under one lock, so the
        // restore in finally always puts back the factory captured by this same call.
        synchronized (__CommandFactoryChangeLock)
        {
            // Captured before the swap so it can be reinstated even if the transfer throws
            // ATADeviceException.
            IReadWriteCommandFactory factory = __UnderlyingDisk.GetCommandFactory();
            try
            {
                // From here until the finally block, the underlying disk builds its read/write
                // commands through this object instead of its usual factory.
                __UnderlyingDisk.SetCommandFactory(this);
                // The underlying disk does the actual transfer, including allocation, timeout and
                // read-long handling, using the factory just installed.
                return __UnderlyingDisk.ReadSectors(allocationCount, LBA, LBCount, mode, timeOutInSeconds, useReadLong);
            }
            finally
            {
                // restore the original command factory
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }
    }

    @Override
    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOutInSeconds) throws ATADeviceException
    {
        // Same swap-and-restore sequence as the six-argument overload, for the shorter read that
        // has no allocation count or read-long flag.
        synchronized (__CommandFactoryChangeLock)
        {
            IReadWriteCommandFactory factory = __UnderlyingDisk.GetCommandFactory();
            try
            {
                __UnderlyingDisk.SetCommandFactory(this);
                return __UnderlyingDisk.ReadSectors(LBA, LBCount, mode, timeOutInSeconds);
            }
            finally
            {
                // restore the original command factory
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }
    }

    @Override
    public DiskResultWithData WriteSectors(CopyBuffer buffer, long LBA, int LBCount, int timeOutInSeconds) throws ATADeviceException
    {
        // Writing from a CopyBuffer uses the same temporary factory swap, so the written sectors
        // go through this object's commands.
        synchronized (__CommandFactoryChangeLock)
        {
            IReadWriteCommandFactory factory = __UnderlyingDisk.GetCommandFactory();
            try
            {
                __UnderlyingDisk.SetCommandFactory(this);
                return __UnderlyingDisk.WriteSectors(buffer, LBA, LBCount, timeOutInSeconds);
            }
            finally
            {
                // restore the original command factory
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }
    }

    @Override
    public DiskResultWithData WriteSectors(byte[] buffer, long LBA, int LBCount) throws ATADeviceException
    {
        // Byte-array write variant. It passes no timeout, so the underlying disk's own handling of
        // that overload applies while this object is the factory.
        synchronized (__CommandFactoryChangeLock)
        {
            IReadWriteCommandFactory factory = __UnderlyingDisk.GetCommandFactory();
            try
            {
                __UnderlyingDisk.SetCommandFactory(this);
                return __UnderlyingDisk.WriteSectors(buffer, LBA, LBCount);
            }
            finally
            {
                // restore the original command factory
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }
    }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode)
    {
        // The device handle is opened on the underlying disk, and Close and DeviceHandle below
        // also forward there, so the handle they use comes from the underlying disk.
        return __UnderlyingDisk.OpenDevice(readMode, writeMode);
    }

    @Override
    public void Close(int deviceId)
    {
        __UnderlyingDisk.Close(deviceId);
    }

    @Override
    public void Uninstall()
    {
        __UnderlyingDisk.Uninstall();
    }

    @Override
    public void AbortCurrentOperation() 
    {
        // Abort state lives in the underlying disk, so IsAborted and CancelAbortCurrentOperation
        // also forward there and a wrapped transfer sees the abort.
        __UnderlyingDisk.AbortCurrentOperation();
    }    

    @Override
    public void FreeAllCopyBuffers()
    {
        __UnderlyingDisk.FreeAllCopyBuffers();
    }

    @Override
    public DiskResultWithData LastWriteResult()
    {
        // Last read and write results are stored on the underlying disk. Since the factory-swapped
        // transfers run on that disk, these return the outcome of the most recent wrapped call
        // too.
        return __UnderlyingDisk.LastWriteResult();
    }

    @Override
    public DiskResultWithData LastReadResult()
    {
        return __UnderlyingDisk.LastReadResult();
    }

    @Override
    public void SetLastWriteResult(DiskResult lastWriteResult)
    {
        __UnderlyingDisk.SetLastWriteResult(lastWriteResult);
    }

    @Override
    public void SetLastReadResult(DiskResult lastReadResult)
    {
        __UnderlyingDisk.SetLastReadResult(lastReadResult);
    }

    @Override
    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern)
    {
        __UnderlyingDisk.ChangeDiskToDiskCopyUnreadablePattern(pattern);
    }

    @Override
    public boolean MustUnreadableSectorsBeWritten()
    {
        return __UnderlyingDisk.MustUnreadableSectorsBeWritten();
    }
    
    @Override
    public String ToModelString()
    {
        return __UnderlyingDisk.ToModelString();
    }

    @Override
    public String FirmwareRevision() 
    {
        return __UnderlyingDisk.FirmwareRevision();
    }

    @Override
    public String Model()
    {
        return __UnderlyingDisk.Model();
    }

    @Override
    public String SerialNumber()
    {
        return __UnderlyingDisk.SerialNumber();
    }

    @Override
    public boolean GetPowerOnChannel()
    {
        return __UnderlyingDisk.GetPowerOnChannel();
    }

    @Override
    public void Stop()
    {
        __UnderlyingDisk.Stop();
    }

    @Override
    public void SetWritingMode(boolean value)
    {
        __UnderlyingDisk.SetWritingMode(value);
    }

    @Override
    public int DeviceHandle()
    {
        return __UnderlyingDisk.DeviceHandle();
    }

    @Override
    public boolean IsLocked()
    {
        return __UnderlyingDisk.IsLocked();
    }

    @Override
    public Object ChannelCommandLock()
    {
        // Returns the underlying disk's lock object, so code that synchronises on it competes with
        // direct users of the underlying disk rather than with a separate monitor.
        return __UnderlyingDisk.ChannelCommandLock();
    }

    @Override
    public short CommandSet83()
    {
        return __UnderlyingDisk.CommandSet83();
    }

    @Override
    public short UltraDMA()
    {
         return __UnderlyingDisk.UltraDMA();
    }

    @Override
    public short SectorsPerTrackCount()
    {
        return __UnderlyingDisk.SectorsPerTrackCount();
    }

    @Override
    public short HeadCount()
    {
        return __UnderlyingDisk.HeadCount();
    }

    @Override
    public short CylinderCount()
    {
        return __UnderlyingDisk.CylinderCount();    
    }

    @Override
    public boolean SCTSupported()
    {
        return __UnderlyingDisk.SCTSupported();
    }

    @Override
    public boolean LBA48Supported()
    {
        return __UnderlyingDisk.LBA48Supported();
    }

    @Override
    public void CancelAbortCurrentOperation()
    {
        __UnderlyingDisk.CancelAbortCurrentOperation();
    }

    @Override
    public boolean IsAborted()
    {
        return __UnderlyingDisk.IsAborted();
    }

    @Override
    public ATAResult WaitRDY(int timeOut)
    {
        return __UnderlyingDisk.WaitRDY(timeOut);
    }

    @Override
    public ATAStatus ReadStatus()
    {
        return __UnderlyingDisk.ReadStatus();
    }

    @Override
    public ATAStatus ReadStatusImmediate()
    {
        return __UnderlyingDisk.ReadStatusImmediate();
    }

    @Override
    public int OSDeviceId()
    {
        return __UnderlyingDisk.OSDeviceId();
    }

    @Override
    public byte[] IdentifyData()
    {
        // Answered by the underlying disk on each call, like UpdateIdentifyData below, so identify
        // data written through this wrapper is read back from the same object.
        return __UnderlyingDisk.IdentifyData();
    }

    @Override
    public ATAChannel Channel() 
    {
        return __UnderlyingDisk.Channel();
    }

    @Override
    public ATADeviceLocation Location()
    {
        return __UnderlyingDisk.Location();
    }

    @Override
    public boolean IsTarget()
    {
        return __UnderlyingDisk.IsTarget();
    }

    @Override
    public void UpdateIdentifyData(byte[] identifyData)
    {
        // Forwarded so the underlying disk, which performs all transfers, holds the updated
        // identify data.
        __UnderlyingDisk.UpdateIdentifyData(identifyData);
    }

    @Override
    public boolean IsBusy() 
    {
        return __UnderlyingDisk.IsBusy();
    }

    @Override
    public long SectorCount()
    {
        // Capacity comes from the underlying disk, so a range check made against this value
        // matches what that disk reports.
        return __UnderlyingDisk.SectorCount();
    }
}
