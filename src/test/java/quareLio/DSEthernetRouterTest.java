/*
 * Talks to a running unit over TCP, as the PC client does. Start points SATA ports 0 and 3, a boot
 * device, a fake sysfs and a dev folder at files in a temporary folder, starts UnitCore with
 * DrivesMediator and DSEthernetRouter once for the class, and identifies both drives. Send frames
 * one command per connection and decodes the reply; Done also asserts status 0 and returns the
 * first field. The tests share the unit and its images, so writes, formats and open files made by
 * one test are still there for the next.
 */
package quareLio;

import DalmeTix.GPIO.GPIOMediator;

import Common.Enums.FillType;

import Communication.BinaryDataFormatter;
import Communication.Commands;
import Communication.CommunicationConstants;
import Communication.NetworkHelper;

import MeltaNix.DrivesMediator;
import MeltaNix.UnitCore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.*;

class DSEthernetRouterTest
{
    /**
     * Channel numbers sent in each request; ports 0 and 3 are backed by source.img and target.img.
     */
    private static final int SOURCE = 0;
    private static final int TARGET = 3;
    //controller 1 (USB), channel 0: USB1
    private static final int USB1 = 1 << 8;

    @TempDir
    static Path __Folder;

    /**
     * Listed in the same order as the values set in Start.
     */
    private static final String[] __Properties = { "ds.sata.port0", "ds.sata.port3", "ds.sysfs", "ds.bootDevice", "ds.dev" };

    @BeforeAll
    static void Start() throws Exception
    {
        // The source has 2048 sectors (1 MiB), the target 32768 (16 MiB) and the boot device 1024.
        String[] values = { Image("source.img", 2048).toString(), Image("target.img", 32768).toString(),
            __Folder.resolve("sys").toString(), Image("boot.img", 1024).toString(), Files.createDirectories(__Folder.resolve("dev")).toString() };
        // The fake sysfs gives the boot image's size in sectors, 1024.
        Files.writeString(Files.createDirectories(__Folder.resolve("sys/block/boot.img")).resolve("size"), "1024\n");
        //a drive behind a SAT bridge on USB1, the SCSI disk sdb
        Files.writeString(Files.createDirectories(__Folder.resolve("sys/bus/usb/devices/2-1/2-1:1.0/host6/target6:0:0/6:0:0:0/block/sdb")).resolve("size"), "2048\n");
        // The device file behind sdb, as large as its sysfs size.
        Image("dev/sdb", 2048);
        // MTU file of interface eno2 in the fake sysfs.
        Files.writeString(Files.createDirectories(__Folder.resolve("sys/class/net/eno2")).resolve("mtu"), "9000\n");
        for (int i = 0; i < __Properties.length; ++i)
            System.setProperty(__Properties[i], values[i]);
        UnitCore.Instance().Initialize(new DrivesMediator(), new DSEthernetRouter(null, GPIOMediator.Instance()));
        //the PC client identifies the drives first
        Done(SOURCE, Commands.IDENTIFY_DEVICE, 0, 5000);
        Done(TARGET, Commands.IDENTIFY_DEVICE, 0, 5000);
    }

    @AfterAll
    static void Stop()
    {
        // Stops the unit and removes the properties after all tests have run.
        UnitCore.Instance().Stop();
        for (String property : __Properties)
            System.clearProperty(property);
    }

    private static Path Image(String name, int sectors) throws Exception
    {
        Path image = __Folder.resolve(name);
        try (RandomAccessFile file = new RandomAccessFile(image.toFile(), "rw"))
        {
            // Sizes the file to sectors × 512 bytes.
            file.setLength(sectors * 512L);
        }
        return image;
    }

    //The reply's status, then its fields
    private static Object[] Send(int channel, String command, Object... fields) throws Exception
    {
        // One connection per command, opened to the receive port plus 3.
        try (Socket client = new Socket("127.0.0.1", CommunicationConstants.DEFAULT_RECEIVE_SOCKET_PORT + 3))
        {
            BinaryDataFormatter formatter = new BinaryDataFormatter();
            // Request: a 4-byte little-endian length of what follows, the command, the controller,
            // channel and device bytes, the field count, then each field through
            // BinaryDataFormatter.
            ByteBuffer request = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN).position(4);
            formatter.Write(request, command);
            // USB1, which is 256, goes out as controller 1 and channel 0; the device byte is 0 in
            // every request sent here.
            request.put(new byte[] { (byte) (channel >> 8), (byte) channel, 0 }).putInt(fields.length);
            for (Object field : fields)
                formatter.Write(request, field);
            // The length leaves out the 4 prefix bytes themselves.
            request.putInt(0, request.position() - 4);
            client.getOutputStream().write(request.array(), 0, request.position());

            DataInputStream input = new DataInputStream(client.getInputStream());
            // DataInputStream reads the length big-endian, so its bytes are reversed to get the
            // little-endian value.
            ByteBuffer reply = ByteBuffer.wrap(input.readNBytes(Integer.reverseBytes(input.readInt()))).order(ByteOrder.LITTLE_ENDIAN);
            byte status = reply.get();
            // Reply: a status byte, a field count, then the fields; result[0] keeps the status.
            Object[] result = new Object[1 + reply.getInt()];
            result[0] = status;
            for (int i = 1; i < result.length; ++i)
                result[i] = formatter.Read(reply);
            return result;
        }
    }

    private static Object Done(int channel, String command, Object... fields) throws Exception
    {
        Object[] reply = Send(channel, command, fields);
        assertEquals((byte) 0, reply[0], () -> Arrays.deepToString(reply));
        // Returns the first reply field, or null when there is none.
        return reply.length > 1 ? reply[1] : null;
    }

    //The request's controller, channel and device select the drive each command works on
    @Test
    void IdentifyAnswersTheSelectedDrive() throws Exception
    {
        // Field 1 of the IDENTIFY reply is the 512-byte identify data. Words 60 and 61, from byte
        // 120, hold the LBA sector count, 2048 for the source.
        ByteBuffer identify = ByteBuffer.wrap((byte[]) ((Object[]) Done(SOURCE, Commands.IDENTIFY_DEVICE, 0, 5000))[1]).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2048, identify.getInt(60 * 2));
        byte[] model = new byte[40];
        for (int i = 0; i < model.length; ++i)
            model[i] = identify.get(54 + (i ^ 1));
        assertTrue(new String(model, StandardCharsets.US_ASCII).startsWith("Image"));
        identify = ByteBuffer.wrap((byte[]) ((Object[]) Done(TARGET, Commands.IDENTIFY_DEVICE, 0, 5000))[1]).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(32768, identify.getInt(60 * 2));
        assertEquals(true, Done(TARGET, Commands.IS_DEVICE_ATTACHED));
        // Channel 1 has no drive.
        assertEquals(false, Done(1, Commands.IS_DEVICE_ATTACHED));
    }

    @Test
    void SectorsWrittenAreReadBack() throws Exception
    {
        byte[] data = new byte[2 * 512];
        Arrays.fill(data, (byte) 0x5A);
        assertEquals(0, ((Object[]) Done(SOURCE, Commands.WRITE_SECTORS, data, 40L, 2))[0]);
        // Reads 2 sectors at LBA 40. The reply is a result array whose first element is 0 on
        // success, followed by the data.
        Object[] read = (Object[]) Done(SOURCE, Commands.READ_SECTORS_TIMEOUT, 0, 40L, 2, 0, 5000, false);
        assertEquals(0, ((Object[]) read[0])[0]);
        assertArrayEquals(data, (byte[]) read[1]);
        // The write reached the source image at bytes 40 × 512 to 42 × 512.
        assertArrayEquals(data, Arrays.copyOfRange(Files.readAllBytes(__Folder.resolve("source.img")), 40 * 512, 42 * 512));
    }

    //READ SECTORS (20h) of LBA 7 fills the data buffer the command was sent with
    @Test
    void AtaCommandAnswersItsResultAndData() throws Exception
    {
        try (RandomAccessFile image = new RandomAccessFile(__Folder.resolve("source.img").toFile(), "rw"))
        {
            image.seek(7 * 512);
            image.write("sector seven".getBytes(StandardCharsets.US_ASCII));
        }
        // Registers in order: features, count 1, LBA 7 spread over three bytes, device 0x40 with
        // its LBA bit set, and command 20h.
        Object[] registers = { (byte) 0, (byte) 1, (byte) 7, (byte) 0, (byte) 0, (byte) 0x40, (byte) 0x20 };
        Object[] reply = (Object[]) Done(SOURCE, Commands.PROCESS_ATA_COMMAND, registers, new byte[512], 0, 5000, 512);
        assertEquals(0, ((Object[]) reply[0])[0]);
        assertEquals("sector seven", new String((byte[]) reply[1], 0, 12, StandardCharsets.US_ASCII));
    }

    //IDENTIFY (ECh, ddIn) sent as registers to the USB disk goes through ATA PASS-THROUGH
    @Test
    void AtaCommandOnTheUsbDiskAnswersAsIdentify() throws Exception
    {
        // The identify data read the usual way is what the raw ECh command must return, byte for
        // byte.
        byte[] identify = (byte[]) ((Object[]) Done(USB1, Commands.IDENTIFY_DEVICE, 0, 5000))[1];
        Object[] registers = { (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0x40, (byte) 0xEC };
        Object[] reply = (Object[]) Done(USB1, Commands.PROCESS_ATA_COMMAND, registers, new byte[512], 0, 5000, 512);
        assertEquals(0, ((Object[]) reply[0])[0]);
        assertArrayEquals(identify, (byte[]) reply[1]);
    }

    @Test
    void TrimmedSectorsOfTheUsbDiskReadAsZeros() throws Exception
    {
        Done(USB1, Commands.IDENTIFY_DEVICE, 0, 5000);
        byte[] data = new byte[4 * 512];
        Arrays.fill(data, (byte) 0x7E);
        assertEquals(0, ((Object[]) Done(USB1, Commands.WRITE_SECTORS, data, 20L, 4))[0]);
        // TRIM runs from LBA 21 for 2 sectors. Of sectors 20 to 23, only 21 and 22 (bytes 512 to
        // 1535 of the read) become zeros.
        assertEquals(0, ((Object[]) Done(USB1, Commands.TRIM, 21L, 2L))[0]);
        byte[] read = (byte[]) ((Object[]) Done(USB1, Commands.READ_SECTORS_TIMEOUT, 0, 20L, 4, 0, 5000, false))[1];
        Arrays.fill(data, 512, 3 * 512, (byte) 0);
        assertArrayEquals(data, read);
    }

    @Test
    void ReadOfAFakeBadSectorFails() throws Exception
    {
        Done(SOURCE, Commands.ACTIVATE_FAKE_BADS);
        // LBAs 100 to 109 are made fake bad: LBA 105 inside the range fails with result 1, while
        // 110, just past the end, reads.
        Done(SOURCE, Commands.MAKE_FAKE_BADS, new long[] { 100 }, new long[] { 109 }, new boolean[] { false }, new long[] { 0 }, new boolean[] { false });
        assertEquals(true, Done(SOURCE, Commands.GET_STATUS_FAKE_BADS));
        assertEquals(1, ((Object[]) ((Object[]) Done(SOURCE, Commands.READ_SECTORS_TIMEOUT, 0, 105L, 1, 0, 5000, false))[0])[0]);
        assertEquals(0, ((Object[]) ((Object[]) Done(SOURCE, Commands.READ_SECTORS_TIMEOUT, 0, 110L, 1, 0, 5000, false))[0])[0]);
        Done(SOURCE, Commands.DEACTIVATE_FAKE_BADS);
        // Once deactivated, the same sector reads again.
        assertEquals(0, ((Object[]) ((Object[]) Done(SOURCE, Commands.READ_SECTORS_TIMEOUT, 0, 105L, 1, 0, 5000, false))[0])[0]);
    }

    //The drive reports the sector the SCT long write made bad uncorrectable until it is written again
    @Test
    void SectorMadeBadFailsItsReadUntilWritten() throws Exception
    {
        assertEquals(0, Done(SOURCE, Commands.MAKE_BAD, 1500L, 5000));
        // The read of 1499 to 1501 covers the bad sector 1500 and fails; 1501 on its own reads.
        assertEquals(1, ((Object[]) ((Object[]) Done(SOURCE, Commands.READ_SECTORS_TIMEOUT, 0, 1499L, 3, 0, 5000, false))[0])[0]);
        assertEquals(0, ((Object[]) ((Object[]) Done(SOURCE, Commands.READ_SECTORS_TIMEOUT, 0, 1501L, 1, 0, 5000, false))[0])[0]);
        assertEquals(0, ((Object[]) Done(SOURCE, Commands.WRITE_SECTORS, new byte[512], 1500L, 1))[0]);
        assertEquals(0, ((Object[]) ((Object[]) Done(SOURCE, Commands.READ_SECTORS_TIMEOUT, 0, 1499L, 3, 0, 5000, false))[0])[0]);
        // Channel 4 has no drive, so MAKE_BAD there is answered with status 1.
        assertEquals((byte) 1, Send(4, Commands.MAKE_BAD, 1500L, 5000)[0]);
    }

    //MD5 (flag bit 0) over the segment sent, then the next LBA and no unreadable blocks
    @Test
    void HashWorkerStartedHashesTheSegmentsSentAndFlushes() throws Exception
    {
        Done(SOURCE, Commands.START_CALCULATE_HASH, (Object) new Object[] { 1L, true, false });
        // The segment {0, 1000} covers LBAs 0 to 999, 1000 sectors, so the next LBA flushed is
        // 1000.
        Done(SOURCE, Commands.SEND_BLOCK_OF_SEGMENTS, new Object[] { new Object[] { 0L, 1000L } }, true);
        Object[] checksum = (Object[]) ((Object[]) Done(SOURCE, Commands.GET_CALCULATE_HASH_CHECKSUM))[0];
        // Other tests write to source.img too, so the expected MD5 is taken from the file as it is
        // now.
        byte[] image = Arrays.copyOf(Files.readAllBytes(__Folder.resolve("source.img")), 1000 * 512);
        assertEquals(0, checksum[0]);
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(image)), checksum[1]);
        Object[] flushed = (Object[]) Done(SOURCE, Commands.FLUSH_CALCULATE_HASH_RESULTS);
        assertEquals(1000L, flushed[0]);
        assertEquals(0, ((Object[]) flushed[1]).length);
        Done(SOURCE, Commands.STOP_WORKER);
    }

    @Test
    void FileCreatedOnTheTargetsExFatIsListed() throws Exception
    {
        // The drive is formatted first, so case.E01 is the first file listed.
        Done(TARGET, Commands.FORMAT_DRIVE_EX_FAT_DEBUG);
        assertEquals(0, Done(TARGET, Commands.CREATE_OR_PREALLOCATE_FILE_ON_TARGET, "case.E01", 1L << 20, true, 512));
        Object[] list = (Object[]) Done(TARGET, Commands.LIST_FILES_ON_TARGET);
        assertEquals(0, list[0]);
        Object[] file = (Object[]) ((Object[]) list[1])[0];
        assertEquals("case.E01", file[0]);
        assertEquals(1L << 20, file[1]);
    }

    //Each file is made and opened on the target's own disk, whatever file the target had open before
    @Test
    void SecondFileOnTheTargetKeepsItsOwnSectors() throws Exception
    {
        Done(TARGET, Commands.IDENTIFY_DEVICE, 0, 5000);
        Done(TARGET, Commands.FORMAT_DRIVE_EX_FAT_DEBUG);
        assertEquals(0, Done(TARGET, Commands.CREATE_OR_PREALLOCATE_FILE_ON_TARGET, "a.dd", 1L << 20, true, 512));
        assertEquals(0, Done(TARGET, Commands.CREATE_OR_PREALLOCATE_FILE_ON_TARGET, "b.dd", 1L << 20, true, 512));
        byte[] data = new byte[512];
        Arrays.fill(data, (byte) 0xB5);
        // The write goes to b.dd, the file created last.
        assertEquals(0, ((Object[]) Done(TARGET, Commands.WRITE_SECTORS, data, 0L, 1))[0]);
        // Opening a.dd answers 0 and its length, 1 MiB, and its sector 0 is still zeros.
        assertArrayEquals(new Object[] { 0, 1L << 20 }, (Object[]) Done(TARGET, Commands.OPEN_EXISTING_FILE_ON_TARGET, "a.dd", 512));
        assertArrayEquals(new byte[512], (byte[]) ((Object[]) Done(TARGET, Commands.READ_SECTORS_TIMEOUT, 0, 0L, 1, 0, 5000, false))[1]);
        assertEquals(0, ((Object[]) Done(TARGET, Commands.OPEN_EXISTING_FILE_ON_TARGET, "b.dd", 512))[0]);
        assertArrayEquals(data, (byte[]) ((Object[]) Done(TARGET, Commands.READ_SECTORS_TIMEOUT, 0, 0L, 1, 0, 5000, false))[1]);
        // A missing file answers 1 in the first field.
        assertEquals(1, ((Object[]) Done(TARGET, Commands.OPEN_EXISTING_FILE_ON_TARGET, "missing.dd", 512))[0]);
        Done(TARGET, Commands.IDENTIFY_DEVICE, 0, 5000);
    }

    //The unit writes its static IPs with the MTU after each; the MTU read back is the static card's
    @Test
    void StoredStaticIpsAreReadBack() throws Exception
    {
        // Two static addresses with their masks and an MTU of 9000 are stored, then read back
        // through the router.
        NetworkHelper.UpdateIPs(new String[] { "10.1.2.3/255.255.0.0", "192.168.7.8/255.255.255.0" }, 9000);
        Object[] info = (Object[]) Done(SOURCE, Commands.DS2_GET_STATIC_IP_CARD_INFO);
        assertArrayEquals(new Object[] { "10.1.2.3/255.255.0.0", "192.168.7.8/255.255.255.0" }, (Object[]) info[0]);
        assertEquals(9000, info[1]);
        // A 32-bit prefix gives the all-ones mask, and 0 gives the all-zero mask.
        assertEquals("255.255.255.255", NetworkHelper.maskPrefixToString(32));
        assertEquals("0.0.0.0", NetworkHelper.maskPrefixToString(0));
    }

    //SATA5 has no drive: the fill is refused, not run on SATA1's drive that the connection selected before
    @Test
    void WorkerOnAPortWithoutADriveIsAnsweredWithAnError() throws Exception
    {
        // The source bytes are taken before the attempt, so any write by the fill would show.
        byte[] source = Files.readAllBytes(__Folder.resolve("source.img"));
        Done(SOURCE, Commands.IDENTIFY_DEVICE, 0, 5000);
        assertEquals((byte) 1, Send(4, Commands.START_FILL_ERASER, 0L, 100L, FillType.Pattern.ordinal(), "EE")[0]);
        assertArrayEquals(source, Files.readAllBytes(__Folder.resolve("source.img")));
    }

    @Test
    void UnknownCommandIsAnsweredWithAnError() throws Exception
    {
        Object[] reply = Send(SOURCE, Commands.GET_CONNECTED_USER);
        assertEquals((byte) 1, reply[0]);
        // The error text names the command.
        assertTrue(((String) reply[1]).contains(Commands.GET_CONNECTED_USER));
    }

    //A boot device of 2 TiB keeps its IPs 100 sectors before its end too
    @Test
    void IpSectorOfABootDeviceOverOneTerabyte() throws Exception
    {
        // 4294967296 sectors of 512 bytes is 2 TiB. The IP sector, 100 before the end, is
        // 4294967196, beyond the int range.
        Files.writeString(Files.createDirectories(__Folder.resolve("sys/block/big.img")).resolve("size"), "4294967296\n");
        assertEquals(4294967196L, NetworkHelper.GetIpAddresSectorNumber("big.img"));
    }
}
