/*
 * Base for disk images handled as a ComplexAtaDisk. It keeps the file name and reports the
 * underlying disk's sector count as its own. Four-argument sector reads are routed into the
 * image's six-argument read, so a subclass that overrides that read also serves these calls.
 */
package DalmeTix.ImageFile;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ComplexAtaDisk;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;

import java.io.IOException;

public abstract class ImageFile extends ComplexAtaDisk
{
    private final String __FileName;

    public ImageFile(ATADisk underlyingDisk, String fileName) throws ATADeviceException, IOException
    {
        super(underlyingDisk, fileName);
        __FileName = fileName;
    }

    public String FileName() { return __FileName; }

    // through the image's own six-argument read, which the EWF image overrides
    @Override
    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOutInSeconds) throws ATADeviceException
    {
        // The constant 1 and false fill the arguments that this shorter signature lacks.
        return ReadSectors(1, LBA, LBCount, mode, timeOutInSeconds, false);
    }

    @Override
    public long SectorCount() { return SectorCountInternal(); }

    /**
     * SectorCount above also returns this value, so the size always follows the underlying disk.
     */
    @Override
    protected long SectorCountInternal() { return __UnderlyingDisk.SectorCount(); }
}
