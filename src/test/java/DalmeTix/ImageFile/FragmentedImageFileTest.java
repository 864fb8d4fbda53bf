/*
 * Checks FragmentedImageFile, which maps file sectors onto disk sectors through an ExtentList;
 * each Extent gives a first file sector, a count and a first disk sector. One test fills a
 * file-backed disk so that every byte holds its sector number, then reads across an extent border.
 * The other attaches a sparse SATA image past the 28-bit LBA range and compares the 28-bit and
 * 48-bit native-maximum commands.
 */
package DalmeTix.ImageFile;

import DalmeTix.AHCI.SourceSataController;
import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.ATADiskHelper;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import FileSystems.FileAtaDisk.FileAtaDisk;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

public class FragmentedImageFileTest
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

            // File sectors 0–1 map to disk sectors 100–101, and 2–4 map to 50–52: five sectors in
            // all.
            FragmentedImageFile file = new FragmentedImageFile(disk, new ExtentList(new Extent[] { new Extent(0, 2, 100), new Extent(2, 3, 50) }));
            assertEquals(5, file.SectorCount());
            CopyBuffer buffer = file.ReadSectors(1, 3, IOMode.DMA, 1000);
            assertEquals(DiskResult.Ok, buffer.Result().DiskResult());
            // Byte 511 ends file sector 1 (disk 101), byte 512 starts file sector 2 (disk 50), and
            // byte 1535 ends file sector 3 (disk 51).
            assertEquals(101, buffer.Buffer().get(511));
            assertEquals(50, buffer.Buffer().get(512));
            assertEquals(51, buffer.Buffer().get(1535));
            // Sectors 4 and 5 run past the file's last sector, 4.
            assertEquals(DiskResult.Error, file.ReadSectors(4, 2, IOMode.DMA, 1000).Result().DiskResult());

            // The first extent points at disk sector 200 on a 128-sector disk, so the read must
            // fail.
            FragmentedImageFile broken = new FragmentedImageFile(disk, new ExtentList(new Extent[] { new Extent(0, 1, 200), new Extent(1, 1, 7) }));
            assertEquals(DiskResult.Error, broken.ReadSectors(0, 2, IOMode.DMA, 1000).Result().DiskResult());
        }
    }

    //The disk on SATA1 over a sparse image of 2048 sectors past the 28-bit LBA range, while ds.sata.port0 names it
    public static ATADisk AttachDiskPast28BitRange(Path folder) throws Exception
    {
        Path image = folder.resolve("port0.img");
        try (RandomAccessFile file = new RandomAccessFile(image.toFile(), "rw"))
        {
            // setLength makes a sparse file of 0x10000000 + 2048 sectors without writing them.
            file.setLength((0x10000000L + 2048) * 512);
        }
        System.setProperty("ds.sata.port0", image.toString());
        ATAChannel port = new SourceSataController().Channels().get(0);
        return ATADiskHelper.CreateDetectedDisk(port, ATADeviceLocation.dlMaster, port.MasterDevice(), port.IdentifyDevice(ATADeviceLocation.dlMaster, 1000));
    }

    @Test
    void ReadNativeMaxAddressSendsTheDisksOwnCommand(@TempDir Path folder) throws Exception
    {
        try
        {
            FragmentedImageFile file = new FragmentedImageFile(AttachDiskPast28BitRange(folder), new ExtentList(new Extent[] { new Extent(0, 8, 100) }));
            assertEquals(0x0FFFFFFF, file.ReadNativeMaxAddress().LBA());
            // The 48-bit command reports the true last sector, 0x10000000 + 2047, which the 28-bit
            // command cannot express.
            assertEquals(0x10000000L + 2047, file.ReadNativeMaxAddressExt().LBA());
        }
        finally
        {
            // Cleared in finally, because this class has no @AfterEach to detach the drive.
            System.clearProperty("ds.sata.port0");
        }
    }
}
