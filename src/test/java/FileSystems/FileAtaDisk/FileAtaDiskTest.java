/*
 * Checks FileAtaDisk's sector reads and writes on a 64-sector disk, including the Error result for
 * a range that runs past the end.
 */
package FileSystems.FileAtaDisk;

import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class FileAtaDiskTest
{
    /**
     * Reads LBCount 512-byte sectors, asserts that the read was Ok, and returns the sectors as an
     * array.
     */
    private static byte[] Read(FileAtaDisk disk, long LBA, int LBCount) throws Exception
    {
        CopyBuffer buffer = disk.ReadSectors(LBA, LBCount, IOMode.DMA, 1000);
        assertEquals(DiskResult.Ok, buffer.Result().DiskResult());
        byte[] bytes = new byte[LBCount * 512];
        buffer.Buffer().get(0, bytes);
        return bytes;
    }

    @Test
    void SectorsWrittenAreReadBack() throws Exception
    {
        try (FileAtaDisk disk = new FileAtaDisk(null, 64 * 512))
        {
            // Sectors 60 to 63, the last four, read as zeros before any write.
            assertArrayEquals(new byte[4 * 512], Read(disk, 60, 4));

            byte[] data = new byte[3 * 512];
            new Random(1).nextBytes(data);
            assertEquals(DiskResult.Ok, disk.WriteSectors(data, 5, 3).DiskResult());
            assertArrayEquals(data, Read(disk, 5, 3));

            CopyBuffer buffer = disk.ReadSectors(5, 3, IOMode.DMA, 1000);
            assertEquals(DiskResult.Ok, disk.WriteSectors(buffer, 40, 3, 1000).DiskResult());
            assertArrayEquals(data, Read(disk, 40, 3));

            // 63 + 2 and 62 + 3 both reach sector 64, one past the last sector.
            assertEquals(DiskResult.Error, disk.ReadSectors(63, 2, IOMode.DMA, 1000).Result().DiskResult());
            assertEquals(DiskResult.Error, disk.WriteSectors(data, 62, 3).DiskResult());
        }
    }
}
