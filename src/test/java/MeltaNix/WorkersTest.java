package MeltaNix;

import DalmeTix.AHCI.SourceSataController;
import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.ATADiskHelper;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.MediaScanType;

import Common.ATAResultWithData;
import Common.Block;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Helper;
import Common.Pair;

import Hashing.CalculateHashContext;
import Hashing.HashType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test attaches raw image files as SATA drives by naming them in the ds.sata.portN
 * properties, then runs workers on them.
 */
class WorkersTest {
    @TempDir
    Path __Folder;

    private final SourceSataController __Controller = new SourceSataController();

    /**
     * The properties name files in this test's temporary folder, which is deleted after each test;
     * clearing them keeps a later test from reading a stale path.
     */
    @AfterEach
    void DetachDrives() {
        System.clearProperty("ds.sata.port0");
        System.clearProperty("ds.sata.port1");
    }

    /**
     * The property is set before the channel identifies its device, so identification sees the
     * image written here.
     */
    private ATADisk Attach(int port, byte[] image) throws Exception {
        System.setProperty("ds.sata.port" + port, Files.write(Image(port), image).toString());
        ATAChannel channel = __Controller.Channels().get(port);
        return ATADiskHelper.CreateDetectedDisk(channel, ATADeviceLocation.dlMaster, channel.MasterDevice(),
                channel.IdentifyDevice(ATADeviceLocation.dlMaster, 1000));
    }

    private Path Image(int port) {
        return __Folder.resolve("port" + port + ".img");
    }

    /**
     * Seeded with the sector count, so the same count always gives the same bytes; the last
     * assertion of the media scan test regenerates its expected data this way.
     */
    private static byte[] RandomBytes(int sectors) {
        byte[] bytes = new byte[sectors * 512];
        new Random(sectors).nextBytes(bytes);
        return bytes;
    }

    /**
     * join waits for the worker to end, so results flushed afterwards are complete.
     */
    private static <W extends Worker<?>> W Run(W worker) throws Exception {
        Worker.Start(worker);
        worker.join();
        return worker;
    }

    @Test
    void MediaScanReportsTheFakeBadSector() throws Exception {
        ATADisk disk = Attach(0, RandomBytes(1000));
        DarthVader.Activate(disk.Channel());
        DarthVader.Destroy(disk.Channel(), new long[] { 300 }, new long[] { 300 }, new boolean[] { false }, new long[] { 0 }, new boolean[] { false });
        for (MediaScanType type : List.of(MediaScanType.Verify, MediaScanType.Read)) {
            // The four results fit blocks of 256 sectors over LBAs 0..999, starting at 0, 256, 512
            // and 768; the fake bad at 300 falls in the second block and is reported at 256.
            ATAResultWithData[] results = Run(new MediaScanWorker(disk, 0, 999, type, 1000)).FlushResults();
            assertEquals(4, results.length);
            for (int i = 0; i < results.length; i++)
                assertEquals(i == 1 ? ATAResult.ataERR : ATAResult.ataOk, results[i].Result());
            assertEquals(256, results[1].LBA());
        }
        // LastSector keeps the last LBA scanned, 999, with its data.
        assertEquals(999, Worker.LastSector(disk).LBA());
        assertArrayEquals(Arrays.copyOfRange(RandomBytes(1000), 999 * 512, 1000 * 512), Worker.LastSector(disk).Data());
    }

    @Test
    void ComparedDisksReportTheChangedSectorAndTheUnreadableBlock() throws Exception {
        byte[] image = RandomBytes(5000);
        ATADisk source = Attach(0, image);
        // Source's image file is already written, so only the target gets the flipped bit in
        // sector 4200.
        image[4200 * 512 + 7] ^= 1;
        ATADisk target = Attach(1, image);

        DarthVader.Activate(target.Channel());
        DarthVader.Destroy(target.Channel(), new long[] { 300 }, new long[] { 300 }, new boolean[] { false }, new long[] { 0 }, new boolean[] { false });

        // 5000 is one past the last LBA compared, 4999. The 4096-sector block from 100 covers
        // 100..4195 and holds the fake bad at 300.
        Pair<Long[], Object[]> results = Run(new CompareWorker(source, List.of(target), 100, 4999, (short) 2)).FlushResults();
        assertArrayEquals(new Long[] { 5000L, 2L }, results.GetFirst());
        assertArrayEquals(new Block[] { new Block(100, 4096), new Block(4200, 1) }, (Block[]) results.GetSecond()[0]);
        // After Stop the disk has no CompareWorker left to look up.
        Worker.Stop(source, false);
        assertThrows(IllegalStateException.class, () -> Worker.Of(source, CompareWorker.class));
    }

    /**
     * LBA and endLBA are both inclusive: 1000..5499 digests 4500 sectors.
     */
    private static String Digest(String algorithm, byte[] image, long LBA, long endLBA) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(Arrays.copyOfRange(image, (int) LBA * 512, (int) (endLBA + 1) * 512)));
    }

    @Test
    void HashesEqualTheImageDigestsAndSegmentsVerify() throws Exception {
        byte[] image = RandomBytes(6000);
        ATADisk disk = Attach(0, image);
        CalculateHashContext context = new CalculateHashContext(EnumSet.of(HashType.htMD5, HashType.htSHA256), true, true);
        context.AddIndexes(Helper.DeriveIndexes(0, 3));
        HashWorker worker = new HashWorker(disk, context, false);
        Worker.Start(worker);

        // The checksum can already be read after a segment sent without the final flag.
        worker.SendSegments(new ArrayDeque<>(List.of(new Block(0, 1000))), false);
        assertEquals(Digest("SHA-256", image, 0, 999), worker.Checksums().get(HashType.htSHA256));
        worker.SendSegments(new ArrayDeque<>(List.of(new Block(1000, 4500), new Block(5500, 500))), true);
        assertEquals(Digest("MD5", image, 0, 5999), worker.Checksums().get(HashType.htMD5));
        assertEquals(Digest("SHA-256", image, 0, 5999), worker.Checksums().get(HashType.htSHA256));
        // One entry per segment sent: (0,1000), (1000,4500) and (5500,500). Each holds start,
        // count and the MD5 of that segment alone.
        Object[] segments = worker.FlushSegmentResults(true);
        assertEquals(3, segments.length);
        assertArrayEquals(new Object[] { 1000L, 4500L, Digest("MD5", image, 1000, 5499) }, (Object[]) segments[1]);

        context = new CalculateHashContext(EnumSet.of(HashType.htMD5), false, false);
        context.AddIndexes(Helper.DeriveIndexes(0, 1));
        HashWorker verification = new HashWorker(disk, context, true);
        Worker.Start(verification);
        verification.AddSegment(1000, 5499);
        assertEquals(Digest("MD5", image, 1000, 5499), verification.NextSegmentChecksum());
        // Zeroing sector 3000, inside 1000..5499, must change the next checksum of that range.
        disk.WriteSectors(new byte[512], 3000, 1);
        verification.AddSegment(1000, 5499);
        assertNotEquals(Digest("MD5", image, 1000, 5499), verification.NextSegmentChecksum());
        Worker.Stop(disk, false);
    }

    @Test
    void FillsLeaveThePatternAndTheLBANumbers() throws Exception {
        ATADisk disk = Attach(0, new byte[5000 * 512]);
        Run(new FillEraser(disk, 10, 4999, FillType.Pattern, "BADBAD"));
        byte[] image = Files.readAllBytes(Image(0));
        byte[] sector = new byte[512];
        // The pattern restarts at each sector: 512 is no multiple of the 3-byte pattern, so a
        // continuous repeat would shift from one sector to the next.
        for (int i = 0; i < sector.length; i++)
            sector[i] = new byte[] { (byte) 0xBA, (byte) 0xDB, (byte) 0xAD }[i % 3];
        for (int LBA : new int[] { 10, 4100, 4999 })
            assertArrayEquals(sector, Arrays.copyOfRange(image, LBA * 512, LBA * 512 + 512));
        // The last byte before LBA 10 stays zero, so the fill starts exactly at its first LBA.
        assertEquals(0, image[10 * 512 - 1]);

        DiskResultWithData[] results = Run(new FillEraser(disk, 0, 4999, FillType.LBANumber, "")).FlushResults();
        assertEquals(2, results.length);
        image = Files.readAllBytes(Image(0));
        // Each sector starts with its own LBA in ASCII, followed by zeros.
        assertEquals("7\0\0\0\0", new String(image, 7 * 512, 5));
        assertEquals("4321\0", new String(image, 4321 * 512, 5));
        // Compare in LBANumber mode finds no mismatched block on the disk just filled.
        CompareWorker compare = Run(new CompareWorker(disk, 0, 4999, CompareMethod.LBANumber, "", (short) 0));
        assertEquals(0, ((Block[]) compare.FlushResults().GetSecond()[0]).length);
    }

    @Test
    void QueuedWritesLand() throws Exception {
        ATADisk disk = Attach(0, new byte[100 * 512]);
        WriteWorker worker = new WriteWorker(disk);
        Worker.Start(worker);
        byte[] data = RandomBytes(8);
        worker.Put(10, 8, data);
        worker.Put(90, 8, data);
        // Both queued writes are reported and land, so stopping with true lets the queue finish
        // first.
        Worker.Stop(disk, true);
        assertEquals(List.of(DiskResult.Ok, DiskResult.Ok), Arrays.stream(worker.FlushResults()).map(DiskResultWithData::DiskResult).toList());
        byte[] image = Files.readAllBytes(Image(0));
        assertArrayEquals(data, Arrays.copyOfRange(image, 10 * 512, 18 * 512));
        assertArrayEquals(data, Arrays.copyOfRange(image, 90 * 512, 98 * 512));
    }
}
