/*
 * Checks the exFAT code on FileAtaDisk disks. Each test formats a disk with ExFat.FormatDriveDebug
 * at a chosen cluster size and makes files through ExFatImageFile or ExFat. It then lists the root
 * again through a fresh GetExFatOnDisk and ends by handing the volume's sectors to fsck.exfat
 * through AssertFsckAccepts, so fsck.exfat must be on the path.
 */
package FileSystems.ExFat;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import FileSystems.ExFatImageFile;
import FileSystems.FileAtaDisk.FileAtaDisk;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class ExFatTest
{
    /**
     * 64 KiB clusters: the 1 MiB file below takes 16 of them, which is 2048 sectors.
     */
    private static final int CLUSTER = 65536;

    // DrivesMediator's target-file jobs, called as it calls them
    @Test
    void TargetFileJobsOnAFreshExFat() throws Exception
    {
        // 64 << 20 bytes is 64 MiB, 131072 sectors of 512 bytes.
        try (FileAtaDisk disk = new FileAtaDisk(null, 64 << 20))
        {
            ExFat.FormatDriveDebug(disk, CLUSTER);
            // Free space is taken before any file exists, so the assert after the writes counts
            // only the clusters the three files take.
            long free = ExFatImageFile.GetExFatOnDisk(disk).FileSystem().getFreeSpace();

            ExFatImageFile preallocated = new ExFatImageFile(disk, 512);
            assertTrue(preallocated.OpenOrCreateEmpty("disk.E01"));
            // 1 << 20 bytes is 16 clusters of 64 KiB, read back as 2048 sectors further down.
            preallocated.CreateFromEmpty(1 << 20);

            ExFatImageFile image = new ExFatImageFile(disk, 512);
            assertTrue(image.OpenOrCreateEmpty("disk.img") && image.IsNewFile());
            image.CreateFromEmpty(512);
            assertEquals(DiskResult.Ok, image.WriteSectors(new byte[512], 0, 1).DiskResult());
            byte[] data = new byte[3 * 512];
            new Random(1).nextBytes(data);
            // Writing sectors 300 to 302 grows the file from 1 sector to 303 sectors (155136
            // bytes), which needs 3 clusters because 2 hold only 131072 bytes.
            assertEquals(DiskResult.Ok, image.WriteSectors(data, 300, 3).DiskResult());
            assertEquals(303, image.SectorCount());
            CopyBuffer read = image.ReadSectors(300, 3, IOMode.DMA, 1000);
            byte[] back = new byte[data.length];
            read.Buffer().get(0, back);
            assertArrayEquals(data, back);

            // Given the image file, GetExFatOnDisk reaches the exFAT of the disk under it:
            // disk.txt made here shows up in the disk's root below.
            ExFat exFat = ExFatImageFile.GetExFatOnDisk(image);
            exFat.GetOrCreateFile("disk.txt", 1).write(0, ByteBuffer.wrap("report ".getBytes()));
            // The second call finds the file the first made, as the text read back below shows.
            // Writing 65536 bytes at offset 7 makes it 65543 bytes, which is 2 clusters.
            FsFile report = exFat.GetOrCreateFile("disk.txt", 7);
            report.write(7, ByteBuffer.allocate(CLUSTER));
            report.flush();

            Map<String, Long> files = new HashMap<>();
            for (FsDirectoryEntry entry : ExFatImageFile.GetExFatOnDisk(disk).Root())
                files.put(entry.getName(), entry.getFile().getLength());
            assertEquals(Map.of("disk.E01", 1L << 20, "disk.img", 303L * 512, "disk.txt", 7L + CLUSTER), files);
            // 16 clusters go to disk.E01, 3 to disk.img and 2 to disk.txt, so the three new root
            // entries take no extra cluster.
            assertEquals(free - (16 + 3 + 2) * CLUSTER, exFat.FileSystem().getFreeSpace());
            // Names match without regard to case, here and in the getEntry lookup below.
            assertEquals(7 + CLUSTER, image.CheckPrepareGetLength("DISK.TXT"));
            ByteBuffer text = ByteBuffer.allocate(7);
            exFat.Root().getEntry("Disk.txt").getFile().read(0, text);
            assertEquals("report ", new String(text.array()));

            // what DrivesMediator answers AlreadyExist, FileError, NoFreeSpace
            ExFatImageFile again = new ExFatImageFile(disk, 512);
            // An existing file opened under another case of its name opens as it is: not created,
            // not new, and present.
            assertFalse(again.OpenOrCreateEmpty("DISK.e01") || again.IsNewFile() || !again.HasFile());
            assertEquals(2048, again.SectorCount());
            // CreateFromEmpty on a file that already exists throws one exception when the size
            // matches and another when it differs.
            assertThrows(ExFatFileAlreadyExists.class, () -> preallocated.CreateFromEmpty(1 << 20));
            assertThrows(ExFATFileExistsOtherSizeException.class, () -> preallocated.CreateFromEmpty(512));
            // 256 characters is one more than the 255-character name the last test makes.
            assertThrows(ExFATFileNameTooLongException.class, () -> exFat.CreateFile("x".repeat(256), 1, true));
            // A 64 MiB file cannot fit on a 64 MiB disk that also holds the exFAT structures and
            // the files above.
            assertThrows(ExFATNoFreeClustersException.class, () -> exFat.CreateFile("big.img", 64 << 20, true));
            // a file that must stay one run cannot grow over the next file
            assertThrows(ATADeviceException.class, () -> preallocated.WriteSectors(new byte[512], 2048, 1));

            AssertFsckAccepts(disk, 0, disk.SectorCount());
        }
    }

    @Test
    void RootDirectoryGrowsByClusters() throws Exception
    {
        try (FileAtaDisk disk = new FileAtaDisk(null, 8 << 20))
        {
            ExFat.FormatDriveDebug(disk, 4096);
            ExFat exFat = ExFatImageFile.GetExFatOnDisk(disk);
            // Each name here has 19 or 20 characters and needs a file entry, a stream entry and
            // two 15-character name entries, 128 bytes in all. So 100 files need 12800 bytes of
            // entries, more than three 4096-byte clusters.
            for (int i = 0; i < 100; i++)
                exFat.GetOrCreateFile("report number " + i + ".txt", 4096);
            int count = 0;
            for (FsDirectoryEntry entry : ExFatImageFile.GetExFatOnDisk(disk).Root())
                count += entry.getFile().getLength() == 4096 ? 1 : 0;
            assertEquals(100, count);
            AssertFsckAccepts(disk, 0, disk.SectorCount());
        }
    }

    // the layout ExFatFormatter makes: exFAT in the first partition of a GPT
    @Test
    void ExFatInTheFirstGptPartition() throws Exception
    {
        // The 8 MiB volume is copied to sector 2048, 1 MiB into the 10 MiB disk, so it fits with
        // room to spare.
        try (FileAtaDisk volume = new FileAtaDisk(null, 8 << 20); FileAtaDisk disk = new FileAtaDisk(null, 10 << 20))
        {
            ExFat.FormatDriveDebug(volume, 4096);
            // The copy moves 4096 sectors (2 MiB) at a time, so the volume's 16384 sectors take
            // four steps.
            for (long lba = 0; lba < volume.SectorCount(); lba += 4096)
                try (CopyBuffer buffer = volume.ReadSectors(lba, 4096, IOMode.DMA, 1000))
                {
                    disk.WriteSectors(buffer, 2048 + lba, 4096, 1000);
                }
            // A GPT with only these fields set and the rest zero. LBA 1 holds the "EFI PART"
            // header with the partition entry array's LBA, 2, at offset 72; LBA 2 holds the first
            // entry's starting LBA, 2048, at offset 32.
            ByteBuffer gpt = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).put(0, "EFI PART".getBytes()).putLong(72, 2).putLong(512 + 32, 2048);
            disk.WriteSectors(gpt.array(), 1, 2);
            ExFatImageFile image = new ExFatImageFile(disk, 512);
            image.OpenOrCreateEmpty("disk.img");
            image.CreateFromEmpty(512);
            // Writing sector 10 grows the one-sector file to 11 sectors inside the partition.
            assertEquals(DiskResult.Ok, image.WriteSectors(new byte[512], 10, 1).DiskResult());
            ExFatImageFile.GetExFatOnDisk(disk).GetOrCreateFile("disk.txt", 1).write(0, ByteBuffer.allocate(5000));
            // fsck sees only the partition's sectors, starting at LBA 2048.
            AssertFsckAccepts(disk, 2048, volume.SectorCount());
        }
    }

    @Test
    void DiskWithoutExFatIsAForeignFormat() throws Exception
    {
        // 256 KiB of zeros holds no exFAT, and FormatDriveDebug refuses a disk this small for 64
        // KiB clusters.
        try (FileAtaDisk disk = new FileAtaDisk(null, 256 << 10))
        {
            assertThrows(ExFATForeginFormatException.class, () -> new ExFatImageFile(disk, 512));
            assertThrows(ExFATDiskTooSmallException.class, () -> ExFat.FormatDriveDebug(disk, CLUSTER));
        }
    }

    // a full root's 512-byte cluster, then a name whose 19 entries need more than one cluster more
    @Test
    void LongNameAfterAFullRootOfSmallClusters() throws Exception
    {
        try (FileAtaDisk disk = new FileAtaDisk(null, 8 << 20))
        {
            // A 512-byte cluster holds 16 directory entries of 32 bytes. The 180-character name
            // needs 2 + 12 = 14 entries; the 255-character name needs 2 + 17 = 19 entries, 608
            // bytes.
            ExFat.FormatDriveDebug(disk, 512);
            ExFat exFat = ExFatImageFile.GetExFatOnDisk(disk);
            exFat.GetOrCreateFile("a".repeat(180), 1);
            exFat.GetOrCreateFile("b".repeat(255), 2);
            Map<String, Long> files = new HashMap<>();
            for (FsDirectoryEntry entry : ExFatImageFile.GetExFatOnDisk(disk).Root())
                files.put(entry.getName(), entry.getFile().getLength());
            assertEquals(Map.of("a".repeat(180), 1L, "b".repeat(255), 2L), files);
            AssertFsckAccepts(disk, 0, disk.SectorCount());
        }
    }

    /**
     * Copies count sectors from firstLBA into a temporary image and asserts that fsck.exfat -n,
     * which checks without repairing, exits with 0; its merged output becomes the failure message.
     * Reads go 4096 sectors at a time, and every count passed here is a multiple of 4096.
     */
    private static void AssertFsckAccepts(ATADisk disk, long firstLBA, long count) throws Exception
    {
        Path image = Files.createTempFile("exfat", ".img");
        try (FileChannel file = FileChannel.open(image, StandardOpenOption.WRITE))
        {
            for (long lba = firstLBA; lba < firstLBA + count; lba += 4096)
                try (CopyBuffer buffer = disk.ReadSectors(lba, 4096, IOMode.DMA, 1000))
                {
                    file.write(buffer.Buffer());
                }
            Process fsck = new ProcessBuilder("fsck.exfat", "-n", image.toString()).redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so fsck cannot stall on a full pipe.
            String output = new String(fsck.getInputStream().readAllBytes());
            assertEquals(0, fsck.waitFor(), output);
        }
        finally
        {
            // The image is deleted whether or not fsck accepts it.
            Files.delete(image);
        }
    }
}
