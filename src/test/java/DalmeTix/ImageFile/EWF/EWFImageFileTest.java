/*
 * Checks EWFImageFile over images kept in fragments on a disk. An E01 built by
 * EWFImageReadableTest is split across two extents of a file-backed disk and read back as media
 * sectors. A second test takes the native maximum address from the SATA disk under a fragmented
 * file. The IReadable given to EWFImageFile in the first test turns byte reads into whole-sector
 * reads of the fragmented file.
 */
package DalmeTix.ImageFile.EWF;

import DalmeTix.Enums.IOMode;
import DalmeTix.ImageFile.CachedFragmentedImageFile;
import DalmeTix.ImageFile.Extent;
import DalmeTix.ImageFile.ExtentList;
import DalmeTix.ImageFile.FragmentedImageFile;
import DalmeTix.ImageFile.FragmentedImageFileTest;

import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.IReadable;

import CylaNix.EWFImageReadableTest;

import FileSystems.FileAtaDisk.FileAtaDisk;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class EWFImageFileTest
{
    @Test
    void ReadsTheMediaOfAnE01StoredInTwoExtents() throws Exception
    {
        // 8 sectors of media make four 1024-byte chunks, stored compressed, raw, compressed, raw.
        byte[] media = new byte[8 * 512];
        new Random(2).nextBytes(media);
        byte[] e01 = EWFImageReadableTest.BuildE01(media, true, false, true, false);
        // The E01 is padded up to whole sectors. Its first 2 sectors go to disk sector 40 and the
        // rest to sector 10, matching the two extents.
        int sectors = (e01.length + 511) / 512;
        byte[] file = Arrays.copyOf(e01, sectors * 512);
        try (FileAtaDisk disk = new FileAtaDisk(null, 64 * 512))
        {
            disk.WriteSectors(Arrays.copyOfRange(file, 0, 2 * 512), 40, 2);
            disk.WriteSectors(Arrays.copyOfRange(file, 2 * 512, file.length), 10, sectors - 2);
            CachedFragmentedImageFile fragments = new CachedFragmentedImageFile(disk, new ExtentList(new Extent[] { new Extent(0, 2, 40), new Extent(2, sectors - 2, 10) }));

            EWFImageFile image = new EWFImageFile(fragments, new IReadable()
            {
                @Override
                public int Read(ByteBuffer buffer, long offset)
                {
                    // Reads the whole sectors that cover offset to offset + length, then copies
                    // from offset % 512. For example, offset 700 and length 100 read sector 1
                    // only, since (800 + 511) / 512 - 1 = 1, and copy from byte 188.
                    int length = (int)Math.min(buffer.remaining(), e01.length - offset);
                    long first = offset / 512;
                    ByteBuffer read = ByteBuffer.allocate((int)((offset + length + 511) / 512 - first) * 512);
                    assertEquals(0, fragments.DoReadSectors(read, 0, false, true, first, read.capacity() / 512, 1000));
                    buffer.put(read.array(), (int)(offset % 512), length);
                    return length;
                }

                @Override
                public long Size() { return e01.length; }
            });

            // Media sectors 1 to 6 span all four chunks, so both compressed and raw chunks are
            // decoded through the extents.
            CopyBuffer buffer = image.ReadSectors(1, 6, IOMode.DMA, 1000);
            assertEquals(DiskResult.Ok, buffer.Result().DiskResult());
            byte[] read = new byte[6 * 512];
            buffer.Buffer().get(0, read);
            assertArrayEquals(Arrays.copyOfRange(media, 512, 7 * 512), read);
        }
    }

    @Test
    void ReadNativeMaxAddressSendsTheDisksOwnCommand(@TempDir Path folder) throws Exception
    {
        byte[] e01 = EWFImageReadableTest.BuildE01(new byte[1024], false);
        try
        {
            FragmentedImageFile file = new FragmentedImageFile(FragmentedImageFileTest.AttachDiskPast28BitRange(folder), new ExtentList(new Extent[] { new Extent(0, 8, 100) }));
            EWFImageFile image = new EWFImageFile(file, EWFImageReadableTest.Readable(e01));
            // The 28-bit command caps its answer at 0x0FFFFFFF on a disk larger than that range.
            assertEquals(0x0FFFFFFF, image.ReadNativeMaxAddress().LBA());
        }
        finally
        {
            System.clearProperty("ds.sata.port0");
        }
    }
}
