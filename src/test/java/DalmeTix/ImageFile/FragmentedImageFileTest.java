package DalmeTix.ImageFile;

import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import FileSystems.FileAtaDisk.FileAtaDisk;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FragmentedImageFileTest
{
    @Test
    void ExtentsAreRemappedOntoTheDisk() throws Exception
    {
        try (FileAtaDisk disk = new FileAtaDisk(null, 128 * 512))
        {
            byte[] sectors = new byte[128 * 512];
            for (int i = 0; i < sectors.length; i++)
                sectors[i] = (byte)(i / 512);
            disk.WriteSectors(sectors, 0, 128);

            FragmentedImageFile file = new FragmentedImageFile(disk, new ExtentList(new Extent[] { new Extent(0, 2, 100), new Extent(2, 3, 50) }));
            assertEquals(5, file.SectorCount());
            CopyBuffer buffer = file.ReadSectors(1, 3, IOMode.DMA, 1000);
            assertEquals(DiskResult.Ok, buffer.Result().DiskResult());
            assertEquals(101, buffer.Buffer().get(511));
            assertEquals(50, buffer.Buffer().get(512));
            assertEquals(51, buffer.Buffer().get(1535));
            assertEquals(DiskResult.Error, file.ReadSectors(4, 2, IOMode.DMA, 1000).Result().DiskResult());

            FragmentedImageFile broken = new FragmentedImageFile(disk, new ExtentList(new Extent[] { new Extent(0, 1, 200), new Extent(1, 1, 7) }));
            assertEquals(DiskResult.Error, broken.ReadSectors(0, 2, IOMode.DMA, 1000).Result().DiskResult());
        }
    }
}
