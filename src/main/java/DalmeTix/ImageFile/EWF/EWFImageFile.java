package DalmeTix.ImageFile.EWF;

import DalmeTix.ATADeviceException;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.ComplexAtaDisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.ImageFile.ImageFile;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.IReadable;
import Common.Result;

import RalriTix.Checked.EWFIoException;
import RalriTix.Checked.EWFParseException;

import CylaNix.EWFImageReadable;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Read-only image backed by an EWF container. Sector reads come from the container, but
 * max-address, DCO and read-long calls go to the physical disk underneath.
 */
public class EWFImageFile extends ImageFile {

    /**
     * Constructor.
     *
     * @param underlyingDisk Underlying disk.
     * @param clusterLinearizer Cluster linearizer.
     * @throws ATADeviceException ATADeviceException.
     */
    public EWFImageFile(ComplexAtaDisk underlyingDisk, IReadable clusterLinearizer) throws ATADeviceException, IOException
    {
        super(underlyingDisk, "EWFImageFile");
        try {
            // EWF parse and I/O failures are rethrown unchecked, so ATADeviceException and
            // IOException stay the only checked exceptions of this constructor.
            __EWF = EWFImageReadable.Open(clusterLinearizer);
        } catch (EWFIoException | EWFParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read sectors.
     *
     * @param buffer Buffer.
     * @param deviceId Device ID.
     * @param LBA48Supported LBA48Supported.
     * @param useDMA useDMA.
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @param timeout Timeout in milliseconds.
     * @return Result.
     */
    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        // This low-level entry point always throws; reads on this image go through ReadSectors and
        // its EWF command.
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Write sectors. Just to make happy. Not supported.
     *
     * @param buffer Buffer.
     * @param deviceId Device ID.
     * @param LBA48Supported LBA48Supported.
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @return Result.
     */
    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        // The image is read-only, so every write attempt throws.
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Return file name.
     *
     * @return File name.
     */
    @Override
    public String FileName()
    {
        return super.FileName();
    }

    /**
     * Read sectors.
     * @param allocationCount Allocation Count.
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @param mode I/O model.
     * @param timeOut Timeout in milliseconds.
     * @param useReadLong Use read long.
     * @return Result.
     */
    @Override
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong)
    {
        // The command runs on the calling thread and has finished before its result is returned.
        ReadSectorsCommand command = CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
        command.run();
        return command.Result();
    }

    /**
     * Create read sectors command.
     *
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @param mode I/O mode.
     * @param timeout Timeout in milliseconds.
     * @param useReadLong Use read long.
     * @param allocationCount Allocation Count.
     * @return Result.
     */
    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
    {
        // Reads use the EWF-specific command bound to this image, not the generic
        // ReadSectorsCommand.
        return EWFReadSectorsCommand.Create(this, LBA, LBCount, mode, timeout, useReadLong, allocationCount);

    }

    /**
     * Return EWF file.
     *
     * @return EWF file.
     */
    EWFImageReadable GetEWF()
    {
        // Package-private accessor for the container opened in the constructor.
        return __EWF;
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
        // This acts on the physical disk, not the image, so it changes the disk's real max
        // address.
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
     * @param timeout Timeout in milliseconds.
     * @return Result.
     */
    @Override
    public ATAResultWithData ReadLong(long lba, int timeout)
    {
        // The LBA is passed to the physical disk unchanged; it is not mapped through the image.
        return __UnderlyingDisk.ReadLong(lba, timeout);
    }

    private EWFImageReadable __EWF;
}
