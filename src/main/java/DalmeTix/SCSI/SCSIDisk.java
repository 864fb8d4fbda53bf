/*
 * Drives a disk that the OS exposes as a SCSI block device by sending CDBs through SG_IO. Every
 * command passes through the five-argument ExecuteCommand, which opens the device handle on first
 * use and keeps it until Close, then judges success from the SCSI status and sense key. Sector
 * reads and writes are split into READ(16) and WRITE(16) commands of at most 128 KiB each. SMART
 * goes through the smartctl command line rather than CDBs.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.System.X11SDVRecognizer;

import Common.Block;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;
import Common.ShellHelper;
import Common.TalvodorLogger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

// A disk that the OS has as a SCSI block device, sd<letters>, driven by CDBs through SG_IO
public class SCSIDisk extends ATADisk
{
    private static final int DEFAULT_TIMEOUT = 20000;
    private static final int SENSE_LENGTH = 32;
    /**
     * SCSI status CHECK CONDITION and sense key RECOVERED ERROR; ExecuteCommand still counts a
     * command as done when its key is no higher than this.
     */
    private static final int CHECK_CONDITION = 2;
    private static final int RECOVERED_ERROR = 1;
    private static final int INQUIRY_LENGTH = 96;
    private static final int MAX_TRANSFER_LENGTH = 131072;

    protected byte[] __InquiryData;
    protected final String __DeviceLetters;
    /**
     * Filled by ScsiInquiry from the serial number page; it keeps its previous value when that
     * page can't be read.
     */
    protected String __SerialNumber;

    public SCSIDisk(ATAChannel channel, String deviceLetters, int linuxId)
    {
        super(channel, ATADeviceLocation.dlMaster, linuxId, new byte[0]);
        __DeviceLetters = deviceLetters;
    }

    /**
     * Big-endian: the LBA goes in bytes 2 to 5, cut to 32 bits, and the count in bytes 7 and 8,
     * cut to 16 bits; LBA 0x01020304 gives 01 02 03 04.
     */
    public static byte[] CreateScsi10CommandBlock(byte opcode, long LBA, int count)
    {
        byte[] cdb = new byte[10];
        ByteBuffer.wrap(cdb).put(0, opcode).putInt(2, (int)LBA).putShort(7, (short)count);
        return cdb;
    }

    public static byte[] CreateScsi16CommandBlock(byte opcode, long LBA, int count)
    {
        byte[] cdb = new byte[16];
        ByteBuffer.wrap(cdb).put(0, opcode).putLong(2, LBA).putInt(10, count);
        return cdb;
    }

    // the system property ds.dev may name a folder that stands in for /dev
    private String DevicePath() { return System.getProperty("ds.dev", "/dev") + "/sd" + __DeviceLetters; }

    public SCSIChannel SCSIChannel() { return (SCSIChannel)Channel(); }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode)
    {
        // The handle is cached, so only the call that actually opens it sets the read and write
        // modes; later calls return it unchanged.
        if (__OpenDeviceID < 0)
            __OpenDeviceID = Native.OpenDevice(DevicePath(), readMode, writeMode);
        return __OpenDeviceID;
    }

    @Override
    public void Close(int deviceId)
    {
        // Closes the cached handle and resets it to -1, so the next OpenDevice opens the device
        // again.
        if (__OpenDeviceID >= 0)
            Native.CloseDevice(__OpenDeviceID);
        __OpenDeviceID = -1;
    }

    public Result ExecuteCommand(byte[] cdb)
    {
        return ExecuteCommand(cdb, DEFAULT_TIMEOUT);
    }

    public Result ExecuteCommand(byte[] cdb, int timeout)
    {
        return ExecuteCommand(cdb, DataDirection.ddNone, null, 0, timeout);
    }

    // the data moves through the channel's copy buffer
    public Result ExecuteCommand(byte[] cdb, DataDirection direction, int length)
    {
        return ExecuteCommand(cdb, direction, SCSIChannel().CopyBuffer().Buffer(), length, DEFAULT_TIMEOUT);
    }

    // done on GOOD, or on a CHECK CONDITION that only reports (ATA PASS-THROUGH's registers come back so)
    public Result ExecuteCommand(byte[] cdb, DataDirection direction, ByteBuffer data, int length, int timeout)
    {
        if (OpenDevice(true, true) < 0)
            return new Result(DiskResult.Error);
        byte[] sense = new byte[SENSE_LENGTH];
        long start = System.nanoTime();
        int status = Native.ExecuteCommand(__OpenDeviceID, cdb, direction == DataDirection.ddNone ? null : data, length, direction == DataDirection.ddOut, sense, timeout);
        // Response codes 0x72 and up are descriptor-format sense with the key in byte 1; lower
        // codes are fixed format with the key in byte 2. For example, 0x70 with byte 2 = 0x03
        // gives key 3, an error.
        int senseKey = (sense[0] & 0x7F) >= 0x72 ? sense[1] & 0x0F : sense[2] & 0x0F;
        // Status 2 with key 0 or 1 counts as done; status -1 from an unopened device, or any other
        // value, is an error.
        boolean done = status == 0 || (status == CHECK_CONDITION && senseKey <= RECOVERED_ERROR);
        return new Result(done ? DiskResult.Ok : DiskResult.Error, data, length).SetSenseBuffer(sense).SetElapsedTime(System.nanoTime() - start, TimeUnit.NANOSECONDS);
    }

    /**
     * TransferSectors builds each chunk's CDB through these two methods, so overriding them
     * changes every sector read and write.
     */
    protected byte[] CreateCommandBlockForReading(long LBA, int count)
    {
        return CreateScsi16CommandBlock((byte)0x88, LBA, count);
    }

    protected byte[] CreateCommandBlockForWriting(long LBA, int count)
    {
        return CreateScsi16CommandBlock((byte)0x8A, LBA, count);
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        return TransferSectors(buffer, LBA, LBCount, timeout, true);
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        return TransferSectors(buffer, LBA, LBCount, DEFAULT_TIMEOUT, false);
    }

    // READ/WRITE from/to the buffer's position, MAX_TRANSFER_LENGTH bytes a command; 0 = done, -1 = error, -2 = timeout, -3 = aborted
    private int TransferSectors(ByteBuffer buffer, long LBA, int LBCount, int timeout, boolean isReading)
    {
        int sectorSize = SectorSize();
        // Chunk size in sectors, such as 131072 / 512 = 256. The callback receives the sectors
        // already moved and the count for this chunk.
        return TransferInChunks(LBA, LBCount, isReading, MAX_TRANSFER_LENGTH / sectorSize, (done, count) ->
        {
            byte[] cdb = isReading ? CreateCommandBlockForReading(LBA + done, count) : CreateCommandBlockForWriting(LBA + done, count);
            // Duplicating leaves the caller's buffer position unchanged; the slice starts done
            // sectors past that position, so done 256 at 512 bytes is 131072 bytes in.
            ByteBuffer chunk = buffer.duplicate().position(buffer.position() + done * sectorSize).slice();
            return ExecuteCommand(cdb, isReading ? DataDirection.ddIn : DataDirection.ddOut, chunk, count * sectorSize, timeout).IsNotOK() ? -1 : 0;
        });
    }

    // the standard INQUIRY data, and the serial number from the Unit Serial Number page
    public Result ScsiInquiry()
    {
        // Standard INQUIRY with allocation length 96 in byte 4; the serial page is requested only
        // after this succeeds.
        Result result = ExecuteCommand(new byte[] { 0x12, 0, 0, 0, (byte)INQUIRY_LENGTH, 0 }, DataDirection.ddIn, INQUIRY_LENGTH);
        if (result.IsNotOK())
            return result;
        SetInquiryData(result.SetBytesResult().Bytes());
        // Sets the EVPD bit with page 0x80. The page length is in byte 3 and the serial starts at
        // byte 4, so length 20 takes bytes 4 to 23, capped at what was read.
        Result serialPage = ExecuteCommand(new byte[] { 0x12, 1, (byte)0x80, 0, (byte)INQUIRY_LENGTH, 0 }, DataDirection.ddIn, INQUIRY_LENGTH);
        if (serialPage.OK())
        {
            byte[] page = serialPage.SetBytesResult().Bytes();
            __SerialNumber = new String(page, 4, Math.min(page[3] & 0xFF, page.length - 4), StandardCharsets.US_ASCII).trim();
        }
        return result;
    }

    public void SetInquiryData(byte[] inquiryData)
    {
        __InquiryData = inquiryData;
    }

    // from sysfs; the logical sector size where it cannot be read
    public int GetPhysicalSectorSize(String blockDevicePath)
    {
        try
        {
            // The file holds a number such as 4096 under the block device's sysfs folder.
            return Integer.parseInt(Helper.ReadTextFile(new File(blockDevicePath + "/queue/physical_block_size")).trim());
        }
        catch (IOException | NumberFormatException ex)
        {
            return SectorSize();
        }
    }

    // UNMAP of the block's sectors
    public Result Trim(Block block)
    {
        final int LENGTH = 24;
        // UNMAP parameter list in the channel's copy buffer: data length 22, descriptor length 16,
        // then one descriptor with an 8-byte LBA, a 4-byte count and 4 reserved bytes.
        SCSIChannel().CopyBuffer().Buffer().putShort(0, (short)(LENGTH - 2)).putShort(2, (short)16).putInt(4, 0).putLong(8, block.LBA()).putInt(16, (int)block.Count()).putInt(20, 0);
        return ExecuteCommand(new byte[] { 0x42, 0, 0, 0, 0, 0, 0, 0, LENGTH, 0 }, DataDirection.ddOut, LENGTH);
    }

    // a stopped unit may also be taken off the SCSI layer, so that it can be unplugged
    public Result StartStopUnit(boolean start, boolean unregister)
    {
        // Bit 0 of byte 4 is START; the device is removed only after a stop that succeeded.
        Result result = ExecuteCommand(new byte[] { 0x1B, 0, 0, 0, (byte)(start ? 1 : 0), 0 });
        if (result.OK() && !start && unregister)
        {
            try
            {
                // Writing 1 to the device's sysfs delete file takes it off the SCSI layer; a
                // failed write is logged and reported as an error even though the unit has already
                // stopped.
                Files.writeString(Paths.get(X11SDVRecognizer.Sysfs(), "block", "sd" + __DeviceLetters, "device", "delete"), "1");
            }
            catch (IOException ex)
            {
                TalvodorLogger.WriteError(ex);
                return new Result(DiskResult.Error);
            }
        }
        return result;
    }

    // the command line, with the block device's path appended; its output
    public String Smartctl(String command)
    {
        // For sdb, "smartctl -A" runs as "smartctl -A /dev/sdb".
        return ShellHelper.RunShellCommand(command + " " + DevicePath());
    }

    // smartctl's output is the text; done when smartctl could read the device and SMART is on
    public Result CheckSmartEnabled(String smartctlOutput)
    {
        // Output with a "=== START OF" section and no "SMART Disabled" text counts as done; the
        // text is attached either way.
        Result result = new Result(smartctlOutput.contains("=== START OF") && !smartctlOutput.contains("SMART Disabled"));
        result.SetTextResult(smartctlOutput);
        return result;
    }

    public Result ReadSmart()
    {
        return CheckSmartEnabled(Smartctl("smartctl -A"));
    }

    public Result SmartStatus()
    {
        return CheckSmartEnabled(Smartctl("smartctl -H"));
    }

    public Result SwitchSmart(boolean state)
    {
        return new Result(ShellHelper.RunShellCommandFull("smartctl -s " + (state ? "on " : "off ") + DevicePath()).ExitCode() == 0);
    }

    public boolean SecurityEraseSupported()
    {
        return false;
    }
}
