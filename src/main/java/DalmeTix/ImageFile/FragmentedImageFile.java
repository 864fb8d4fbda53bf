package DalmeTix.ImageFile;

import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.CommonConstants;
import Common.DiskResultWithData;
import Common.Result;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Read-only view of the underlying disk through an extent list. Virtual LBAs are mapped to
 * physical ones, and the sector count is the total mapped length.
 */
public class FragmentedImageFile extends ImageFile {

    /**
     *  Constructor.
     *
     * @param underlyingDisk ATA Disk.
     * @param extents Set of extents.
     * @throws ATADeviceException Exceptions.
     */
    public FragmentedImageFile(ATADevice underlyingDisk, ExtentList extents) throws ATADeviceException, IOException
    {
        // Any ATADevice that is not an ATADisk fails this cast with ClassCastException.
        super((ATADisk)underlyingDisk, "FragmentedImageFile");
        __Ranges = extents;
    }

    /**
     * Create write sectors command. Just to make happy. Not supported for real.
     *
     * @param byteData Data buffer.
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @param timeout Timeout in milliseconds.
     * @return Write sector command.
     */
    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
    {
        // Every write path of this class throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Write to FragmentedImageFile is not supported.");
    }

    /**
     * Create write sectors command. Just to make happy. Not supported for real.
     *
     * @param copyBuffer Data buffer.
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @param timeout Timeout in milliseconds.
     * @return Write sector command.
     */
    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    {
        throw new UnsupportedOperationException("Write to FragmentedImageFile is not supported.");
    }

    /**
     * Write sectors. Just to make happy. Not supported.
     *
     * @param buffer Data buffer.
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @param timeout Timeout in milliseconds.
     * @return Result.
     * @throws ATADeviceException Exceptions.
     */
    @Override
    public DiskResultWithData WriteSectors(CopyBuffer buffer, long LBA, int LBCount, int timeout) throws ATADeviceException
    {
        throw new UnsupportedOperationException("Write to FragmentedImageFile is not supported.");
    }

    /**
     * Write sectors. Just to make happy. Not supported.
     *
     * @param byteData Data.
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @return Result.
     * @throws ATADeviceException Exceptions.
     */
    @Override
    public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException
    {
        throw new UnsupportedOperationException("Write to FragmentedImageFile is not supported.");
    }

    /**
     * Do write sectors. Just to make happy. Not supported.
     *
     * @param buffer Data buffer.
     * @param deviceId Device ID.
     * @param LBA48Supported LBA48Supported
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @return Result.
     */
    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        throw new UnsupportedOperationException("Write to FragmentedImageFile is not supported.");
    }

    /**
     * Do read sectors.
     *
     * @param buffer Data buffer.
     * @param deviceId Device ID.
     * @param LBA48Supported LBA48Supported
     * @param useDMA useDMA.
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @param timeout Timeout in milliseconds.
     * @return Result.
     */
    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        // Splits the request at extent boundaries and reads each piece into the next part of the
        // buffer. A zero count returns -1, because no read ran.
        long lba = LBA;
        long lbc = LBCount;
        int offset = 0;
        int result = -1;
        while(lbc > 0)
        {
            // An LBA that no extent maps aborts with -1. Pieces read before that point stay in the
            // buffer.
            int mappingIndex = __Ranges.MappingIndexFor(lba);
            if(mappingIndex < 0)
                return -1;
            Extent currentExtent = __Ranges.GetExtents()[mappingIndex];
            long LBACount = currentExtent.GetLength();
            // Clamp first to the remaining count, then to the end of the extent. Example: extent
            // VCN 100, length 50, tag 9000. Reading LBA 120 for 40 sectors gives delta 20, so 30
            // sectors come from physical LBA 9020. The last 10 come from whichever extent holds
            // LBA 150.
            if(LBACount > lbc)
            {
                LBACount = lbc;
            }
            long delta = lba - currentExtent.GetVCN();
            if (delta + LBACount > currentExtent.GetLength())
            {
                LBACount = currentExtent.GetLength() - delta;
            }
            // Offsets assume STANDARD_SECTOR_SIZE bytes per sector, whatever the underlying disk's
            // sector size.
            long byteCount = LBACount * CommonConstants.STANDARD_SECTOR_SIZE;
            // The slice starts at offset, so each piece lands right after the previous one. The
            // caller's buffer position is left moved.
            buffer.position(offset);
            // The extent tag is used as the physical LBA where the extent starts.
            result = __UnderlyingDisk.DoReadSectors(buffer.slice(), deviceId, LBA48Supported, useDMA, currentExtent.GetTag() + delta, (int)LBACount, timeout);
            if (result != 0)
                return result;
            // offset is an int; the compound assignment silently narrows the long byte count.
            offset += byteCount;
            lbc -= LBACount;
            lba += LBACount;
        }
        return result;
    }

    /**
     * Get sector count.
     *
     * @return Sector count.
     */
    @Override
    protected long SectorCountInternal()
    {
        // Returns the virtual size, not the physical disk's size.
        return __Ranges.GetMappingLength();
    }

    /**
     * Create read sectors command.
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @param mode Mode.
     * @param timeout Timeout in milliseconds.
     * @param useReadLong Use read long.
     * @param allocationCount Allocation count.
     * @return Read sectors command.
     */
    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
    {
        // A generic command bound to this image rather than to the underlying disk.
        ReadSectorsCommand command = new ReadSectorsCommand(this);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }

    /**
     * Set max address.
     *
     * @param lba LBA number.
     * @return Result.
     */
    @Override
    public ATAResultWithData SetMaxAddress(long lba)
    {
        // Forwarded to the physical disk without going through the extent mapping.
        return __UnderlyingDisk.SetMaxAddress(lba);
    }

    /**
     * Read device configuration overlay.
     *
     * @return Result.
     */
    @Override
    public Result ReadDeviceConfigurationOverlay()
    {
        return __UnderlyingDisk.ReadDeviceConfigurationOverlay();
    }

    /**
     * Set device configuration overlay.
     *
     * @param dco Data.
     * @return Result.
     */
    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
    {
        return __UnderlyingDisk.SetDeviceConfigurationOverlay(dco);
    }

    /**
     * Restore device configuration overlay.
     *
     * @return Result.
     */
    @Override
    public Result RestoreDeviceConfigurationOverlay()
    {
        return __UnderlyingDisk.RestoreDeviceConfigurationOverlay();
    }

    /**
     * Read native max address ext.
     *
     * @return Result.
     */
    @Override
    public ATAResultWithData ReadNativeMaxAddressExt()
    {
        return __UnderlyingDisk.ReadNativeMaxAddressExt();
    }

    /**
     * Read native max address.
     *
     * @return Result.
     */
    @Override
    public ATAResultWithData ReadNativeMaxAddress()
    {
        return __UnderlyingDisk.ReadNativeMaxAddress();
    }

    /**
     * Read long.
     *
     * @param lba LBA number.
     * @param timeout Timeout.
     * @return Result.
     */
    @Override
    public ATAResultWithData ReadLong(long lba, int timeout)
    {
        // The LBA reaches the physical disk unmapped.
        return __UnderlyingDisk.ReadLong(lba, timeout);
    }

    private final ExtentList __Ranges;
}
