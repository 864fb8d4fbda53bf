/*
 * Runs Imager end to end on drives emulated by files. System properties point SATA ports 0, 3 and
 * 4 at images in a temporary folder, DrivesMediator identifies them as the client would, and
 * Settings and Pass objects are filled through reflection. Image runs an Imager to completion; the
 * tests then compare the target images, the logs and the artifacts with the source. The last test
 * does the same work from a client process through UnitCore.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAChannel;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;

import Communication.BinaryDataFormatter;
import Communication.Tcp.ReverseSocketPool;

import FileSystems.ExFat.ExFat;
import FileSystems.ExFatImageFile;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.DrivesMediator;
import MeltaNix.UnitCore;

import quareLio.DSEthernetRouter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Random;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ImagerTest
{
    private static final int SECTORS = 3000;

    @TempDir
    Path __Folder;

    private DrivesMediator __Mediator;

    @AfterEach
    void DetachDrives()
    {
        // Clears the drives' properties so they do not carry over into the next test.
        for (int port : new int[] { 0, 3, 4 })
            System.clearProperty("ds.sata.port" + port);
        System.clearProperty("ds.sysfs");
    }

    //The source (random sectors with the given text at its offsets) and the target drives, identified as the client
    //identifies them
    private byte[] AttachDrives(int targetSectors, Object... textsAtOffsets) throws Exception
    {
        byte[] source = new byte[SECTORS * 512];
        new Random(1).nextBytes(source);
        // textsAtOffsets holds pairs of a String and the Integer offset where it is written.
        for (int i = 0; i < textsAtOffsets.length; i += 2)
            System.arraycopy(((String) textsAtOffsets[i]).getBytes(), 0, source, (Integer) textsAtOffsets[i + 1], ((String) textsAtOffsets[i]).length());
        System.setProperty("ds.sata.port0", Files.write(__Folder.resolve("source.img"), source).toString());
        for (int port : new int[] { 3, 4 })
            try (RandomAccessFile target = new RandomAccessFile(__Folder.resolve(port + ".img").toFile(), "rw"))
            {
                // Port 3 is as large as the source. Port 4 has targetSectors: 64 << 11 sectors (64
                // MiB) in the exFAT test and a single unused sector elsewhere.
                target.setLength(port == 3 ? SECTORS * 512 : targetSectors * 512L);
                System.setProperty("ds.sata.port" + port, __Folder.resolve(port + ".img").toString());
            }
        System.setProperty("ds.sysfs", __Folder.toString());
        __Mediator = new DrivesMediator();
        for (int port : new int[] { 0, 3, 4 })
        {
            // Controller 0, the port as the channel, device 0: each drive is selected and
            // identified before it is used.
            __Mediator.SelectDevice((byte) 0, (byte) port, (byte) 0);
            __Mediator.IdentifyDevice(ATADeviceLocation.dlMaster, 5000);
        }
        return source;
    }

    private static void Set(Object object, String field, Object value) throws Exception
    {
        // getDeclaredField looks only at the object's own class, so each field named must be
        // declared there.
        java.lang.reflect.Field declared = object.getClass().getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(object, value);
    }

    //The whole source to the targets with MD5, a pass for each block size
    private static Settings Settings(String[] targets, int... blockSizes) throws Exception
    {
        Settings settings = new Settings();
        Pass[] passes = new Pass[blockSizes.length];
        for (int i = 0; i < passes.length; ++i)
        {
            passes[i] = new Pass();
            Set(passes[i], "__MaxBlockSize", blockSizes[i]);
            Set(passes[i], "__Timeout", 5000);
            Set(passes[i], "__IoMode", IOMode.DMA);
        }
        Set(settings, "__Passes", passes);
        Set(settings, "__ErrorActions", new ConsecutiveErrorAction[0]);
        Set(settings, "__SourceStringId", "0,0,0");
        Set(settings, "__TargetStringIdList", targets);
        // The last LBA is inclusive, 2999, as the log line "to LBA 2999" shows.
        Set(settings, "__EndLba", SECTORS - 1L);
        Set(settings, "__HashEndLba", SECTORS - 1L);
        // Bit 0 selects MD5, which is logged as htMD5.
        Set(settings, "__HashTypeMask", 1);
        Set(settings, "__HashLinear", true);
        return settings;
    }

    private Imager Image(Settings settings, RemoteImagerMock remote) throws Exception
    {
        Imager imager = new Imager(settings);
        // Prepare receives the mediator's controllers; the Imager then runs as a thread and is
        // joined, so all results are in before the asserts.
        imager.Prepare(remote, __Mediator.GetControllers());
        imager.start();
        imager.join();
        return imager;
    }

    private static RemoteImagerMock Remote(Settings settings)
    {
        return new RemoteImagerMock(new CommandPacketRouter(new ReverseSocketPool(() -> BinaryDataFormatter::new)), settings);
    }

    private static String MD5(byte[] data) throws Exception
    {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    private byte[] Target() throws Exception
    {
        // The port 3 image, taken over the source's length.
        return Arrays.copyOf(Files.readAllBytes(__Folder.resolve("3.img")), SECTORS * 512);
    }

    @Test
    void ImagesToADriveAndAnExFatImageFileWithTheMD5AndTheArtifactsAtTheirOffsets() throws Exception
    {
        // The keyword lands at 358410, written with a space before it. The 9-byte regex match
        // starts at 131068 and crosses LBA 256 at byte 131072, the edge of the first 256-sector
        // block; it is reported at its end, regex + 9.
        int keyword = 700 * 512 + 10, regex = 256 * 512 - 4;
        byte[] source = AttachDrives(64 << 11, " Needle ", keyword - 1, "ID-123456", regex);
        ATAChannel fileChannel = __Mediator.GetControllers()[0].Channels().get(4);
        // Channel 4's disk gets exFAT with 64 KiB clusters before disk.img is made on it in file
        // mode; the target id "[disk.img]" names that file.
        ExFat.FormatDriveDebug((DalmeTix.ATADisk) fileChannel.MasterDevice(), 65536);
        __Mediator.SetChannelMode(ChannelMode.FileOnMasterDevice);
        __Mediator.CreateOrPreallocateFileOnTarget("disk.img", 0, false, 512);
        Settings settings = Settings(new String[] { "0,3,0", "0,4,0,[disk.img]" }, 256);
        Set(settings, "__ArtifactKeywords", new String[] { "Needle" });
        Set(settings, "__ArtifactRegex", new String[] { "ID-[0-9]{6}" });

        Imager imager = Image(settings, Remote(settings));
        assertArrayEquals(source, Target());
        // Once the file exists, channel 4's master device is the ExFatImageFile, read back here
        // over the source's 3000 sectors.
        try (CopyBuffer file = ((ExFatImageFile) fileChannel.MasterDevice()).ReadSectors(0, SECTORS, IOMode.DMA, 5000))
        {
            byte[] bytes = new byte[SECTORS * 512];
            file.Buffer().get(0, bytes);
            assertArrayEquals(source, bytes);
        }
        assertArrayEquals(new String[] { "htMD5 " + MD5(source) + " to LBA 2999" }, imager.FlushLogs());

        // Same record layout as ArtifactsFacade's packet: only a keyword and a regex record are
        // expected, and their windows are skipped.
        ByteBuffer packet = ByteBuffer.wrap(imager.FlushArtifacts()).order(ByteOrder.LITTLE_ENDIAN);
        Set<String> records = new HashSet<>();
        for (int i = packet.getInt(); i > 0; --i)
        {
            byte type = packet.get();
            records.add(type == 0 ? "regex " + packet.getShort() + " " + packet.getLong() : "keyword " + packet.getLong());
            packet.position(packet.position() + (type == 0 ? 100 : packet.getShort()));
        }
        assertEquals(Set.of("keyword " + keyword, "regex 0 " + (regex + 9)), records);
    }

    @Test
    void FakeBadSectorsGetThePatternAndAreReported() throws Exception
    {
        byte[] source = AttachDrives(1);
        ATAChannel channel = __Mediator.GetControllers()[0].Channels().get(0).MasterDevice().Channel();
        DarthVader.Activate(channel);
        // LBAs 300 to 302 become fake bad sectors on the source's channel.
        DarthVader.Destroy(channel, new long[] { 300 }, new long[] { 302 }, new boolean[] { false }, new long[] { 0 }, new boolean[] { false });
        Settings settings = Settings(new String[] { "0,3,0" }, 128, 1);
        RemoteImagerMock remote = Remote(settings);

        Imager imager = Image(settings, remote);
        // Each bad sector is expected to hold the three pattern bytes repeated from its own start.
        // Since 512 % 3 = 2, each sector ends partway through the pattern.
        for (int i = 300 * 512; i < 303 * 512; ++i)
            source[i] = new byte[] { (byte) 0xBA, (byte) 0xDB, (byte) 0xAD }[(i - 300 * 512) % 512 % 3];
        assertArrayEquals(source, Target());
        // 4 matches one failed 128-sector read (LBAs 256 to 383) in the first pass, plus the three
        // bad sectors read one at a time in the second pass.
        assertEquals(4, remote.FacedErrors());
        assertEquals(4, Arrays.stream(imager.FlushLogs()).filter(log -> log.startsWith("Read Error")).count());
    }

    @Test
    void TheClientImagesThroughTheRouterServingTheMapOnTheReverseSockets() throws Exception
    {
        byte[] source = AttachDrives(1);
        // The unit runs with this test's mediator and is stopped in finally, so later tests start
        // without it.
        UnitCore.Instance().Initialize(__Mediator, new DSEthernetRouter(null, GPIOMediator.Instance()));
        try
        {
            // The client runs from its source file with the built classes on the class path and
            // asks to image 0,0,0 to 0,3,0, so the build must have run first.
            Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes",
                "stubs/client/DSEthernetClient.java", "-d", "0,0,0", "IMAGE", "0,3,0").redirectErrorStream(true).start();
            // Reading to the end of the output lasts until the client closes it, and the text
            // becomes the failure message.
            String output = new String(client.getInputStream().readAllBytes());
            assertTrue(output.contains("Imaged 3000 of 3000 sectors; blocks with errors: []\nLogs [htMD5 " + MD5(source) + " to LBA 2999]"), output);
            assertArrayEquals(source, Target());
        }
        finally
        {
            UnitCore.Instance().Stop();
        }
    }
}
