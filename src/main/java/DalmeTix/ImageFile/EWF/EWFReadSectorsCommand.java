/*
 * Reads sectors from an EWF image file instead of a device, reusing ReadSectorsCommand's buffer,
 * locking and timing and replacing only Read. Instances are built through Create, which also calls
 * Set.
 */
package DalmeTix.ImageFile.EWF;

import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Enums.IOMode;

import java.io.IOException;
import java.nio.ByteBuffer;

public class EWFReadSectorsCommand extends ReadSectorsCommand
{
    private final EWFImageFile __File;

    private EWFReadSectorsCommand(EWFImageFile file)
    {
        super(file);
        __File = file;
    }

    public static ReadSectorsCommand Create(EWFImageFile file, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
    {
        EWFReadSectorsCommand command = new EWFReadSectorsCommand(file);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }

    @Override
    protected int Read(ByteBuffer buffer)
    {
        try
        {
            int expected = buffer.remaining();
            // The byte offset is LBA times sector size, so LBA 100 with 512-byte sectors starts at
            // 51200. Only a full read returns 0, and a short read or an IOException gives -1,
            // which maps to an error.
            return __File.GetEWF().Read(buffer, __LBA * __File.SectorSize()) == expected ? 0 : -1;
        }
        catch (IOException ex)
        {
            return -1;
        }
    }
}
