/*
 * Represents an ATA disk on a channel and uses its IDENTIFY data for model, serial, firmware,
 * capacity, sector size and feature flags. Reads and writes run commands built by a replaceable
 * factory, the disk itself by default, and keep the last read and write results. DoReadSectors and
 * DoWriteSectors split a transfer into DMA commands, which ProcessCommand packs into 28-bit or
 * 48-bit registers for the channel. SMART and SCT requests go through ProcessCustomCommand, with
 * the SMART key in the LBA registers. Transfers and verifies first check DarthVader's emulated bad
 * sectors before they reach the drive, and the busy flag marks a transfer in progress.
 */
package DalmeTix;

import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.DriveFamily;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.IntBinaryOperator;

public class ATADisk extends ATADevice implements ReadWritable, IReadWriteCommandFactory, ISmartSupportedDevice
{
    /**
     * Byte offsets and lengths of the IDENTIFY strings: the serial is in words 10 to 19, the
     * firmware in words 23 to 26 and the model in words 27 to 46.
     */
    static final int SERIAL_OFFSET = 20;
    static final int SERIAL_LENGTH = 20;
    static final int FIRMWARE_OFFSET = 46;
    static final int FIRMWARE_LENGTH = 8;
    static final int MODEL_OFFSET = 54;
    static final int MODEL_LENGTH = 40;

    /**
     * Timeout for commands issued without one of their own.
     */
    private static final int DEFAULT_TIMEOUT = 20000;
    /**
     * Placed in the LBA registers of SMART commands: 0x4F goes to LBA mid and 0xC2 to LBA high, as
     * the ATA SMART command requires. The low byte is free to carry a log address, as in SMART_KEY
     * | 0xE0.
     */
    private static final long SMART_KEY = 0xC24F00;

    /**
     * Raw IDENTIFY data as little-endian words; the accessors return an empty string or zero where
     * it is too short.
     */
    protected byte[] __IdentifyData;
    /**
     * Handle of the open device, or -1 when none is open.
     */
    protected int __OpenDeviceID = -1;
    protected volatile boolean __IsBusy;

    /**
     * Defaults to this disk; SetCommandFactory lets another factory build the read and write
     * commands.
     */
    private volatile IReadWriteCommandFactory __CommandFactory;
    private volatile DiskResultWithData __LastReadResult;
    private volatile DiskResultWithData __LastWriteResult;
    /**
     * A non-empty pattern means unreadable sectors must be written during a disk-to-disk copy.
     */
    private volatile String __UnreadablePattern;
    private volatile DriveFamily __Family;

    public ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData)
    {
        this(channel, location, osDeviceId, identifyData, true);
    }

    // calls no overridable method: the overrides of a subclass run before its own fields are set
    public ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData, boolean initialize)
    {
        super(channel, location, osDeviceId);
        __IdentifyData = identifyData;
        __CommandFactory = this;
    }

    static String IdentifyString(byte[] identifyData, int offset, int length)
    {
        // Data too short for the field gives an empty string. The bytes are word-swapped because
        // IDENTIFY stores the first character of each pair in the high byte, so stored "iDks"
        // reads as "Disk". Padding spaces are trimmed.
        if (identifyData.length < offset + length)
            return "";
        byte[] bytes = Arrays.copyOfRange(identifyData, offset, offset + length);
        Helper.SwapWordBytes(bytes);
        return new String(bytes, StandardCharsets.US_ASCII).trim();
    }

    private int IdentifyWord(int word)
    {
        byte[] identifyData = IdentifyData();
        // Reads word n as little-endian bytes 2n and 2n+1 and returns 0 past the end. For example,
        // bytes 0x00 and 0x04 at word 83 give 0x0400.
        if (identifyData.length < 2 * word + 2)
            return 0;
        return (identifyData[2 * word] & 0xFF) | (identifyData[2 * word + 1] & 0xFF) << 8;
    }

    public String GetInformationId() { return "ATA Device " + ToModelString(); }

    public String Model() { return IdentifyString(IdentifyData(), MODEL_OFFSET, MODEL_LENGTH); }

    public String SerialNumber() { return IdentifyString(IdentifyData(), SERIAL_OFFSET, SERIAL_LENGTH); }

    public String FirmwareRevision() { return IdentifyString(IdentifyData(), FIRMWARE_OFFSET, FIRMWARE_LENGTH); }

    public String ToModelString() { return Model() + " " + SerialNumber(); }

    public byte[] IdentifyData() { return __IdentifyData; }

    public void UpdateIdentifyData(byte[] identifyData) { __IdentifyData = identifyData; }

    /**
     * Word 83 bit 10 (0x400) marks the 48-bit address feature set.
     */
    public boolean LBA48Supported() { return (IdentifyWord(83) & 0x400) != 0; }

    public short CommandSet83() { return (short)IdentifyWord(83); }

    public short UltraDMA() { return (short)IdentifyWord(88); }

    public short CylinderCount() { return (short)IdentifyWord(1); }

    public short HeadCount() { return (short)IdentifyWord(3); }

    public short SectorsPerTrackCount() { return (short)IdentifyWord(6); }

    /**
     * Word 128 bit 2 reports the security feature as locked.
     */
    public boolean IsLocked() { return (IdentifyWord(128) & 0x4) != 0; }

    /**
     * Word 206 bit 0 reports SCT command transport as supported.
     */
    public boolean SCTSupported() { return (IdentifyWord(206) & 0x1) != 0; }

    // a nominal media rotation rate of 1 is a non-rotating medium
    public boolean IsSSD() { return IdentifyWord(217) == 1; }

    // set by the client, null while unknown
    public DriveFamily Family() { return __Family; }

    public void SetFamily(DriveFamily family) { __Family = family; }

    // words 117-118 hold the logical sector size in words when word 106 says so
    @Override
    public int SectorSize()
    {
        // The mask keeps bits 15, 14 and 12 of word 106. The value must be 0x5000: bit 14 set and
        // bit 15 clear mark the word valid, and bit 12 marks a logical sector longer than 256
        // words. For example, 0x5000 with words 117 and 118 holding 2048 gives 4096 bytes.
        if ((IdentifyWord(106) & 0xD000) != 0x5000)
            return super.SectorSize();
        return 2 * (IdentifyWord(117) | IdentifyWord(118) << 16);
    }

    public long SectorCount() { return SectorCountInternal(); }

    protected long SectorCountInternal()
    {
        // Fewer than 512 bytes of IDENTIFY data throws. Without LBA48 the count comes from words
        // 60 and 61, otherwise from words 100 to 103, low word first. For example, word 60 = 0 and
        // word 61 = 0x1000 give 0x10000000 = 268435456 sectors.
        if (IdentifyData().length < 512)
            throw new UnsupportedOperationException("No identify data.");
        if (!LBA48Supported())
            return IdentifyWord(60) | (long)IdentifyWord(61) << 16;
        return IdentifyWord(100) | (long)IdentifyWord(101) << 16 | (long)IdentifyWord(102) << 32 | (long)IdentifyWord(103) << 48;
    }

    public boolean IsTarget() { return Channel().IsTarget(); }

    public boolean IsBusy() { return __IsBusy; }

    /**
     * The channel's port index, narrowed to a byte.
     */
    @Override
    public byte Index() { return (byte)Channel().Index(); }

    @Override
    public void Reset() { Channel().Reset(Location()); }

    @Override
    public ATAResult WaitRDY(int timeOut) { return Channel().WaitRDY(Location(), timeOut); }

    public ATAStatus ReadStatus() { return Channel().ReadStatus(Location()); }

    @Override
    public ATAStatus ReadStatusImmediate() { return Channel().ReadStatusImmediate(Location()); }

    @Override
    public void SetPower(boolean value)
    {
        // Power is switched through the GPIO mediator by the channel's GPIO index, not by the
        // device.
        GPIOMediator.Instance().SetPower(Channel().GPIOIndex(), value);
    }

    public boolean GetPowerOnChannel() { return GPIOMediator.Instance().DevicePower(Channel().GPIOIndex()); }

    public void SetWritingMode(boolean value)
    {
    }

    public int OpenDevice(boolean readMode, boolean writeMode)
    {
        // Opening records the OS device id as the handle, and Close resets it to -1.
        __OpenDeviceID = OSDeviceId();
        return __OpenDeviceID;
    }

    public void Close(int deviceId)
    {
        __OpenDeviceID = -1;
    }

    public int DeviceHandle() { return __OpenDeviceID; }

    /**
     * Commands on one channel lock on the channel object, which the master and slave share.
     */
    public Object ChannelCommandLock() { return Channel(); }

    @Override
    public void Uninstall()
    {
        FreeAllCopyBuffers();
    }

    @Override
    public void FreeAllCopyBuffers()
    {
        // Returns every copy buffer this disk holds to the shared manager.
        CopyBufferManager.Instance().FreeAll(this);
    }

    public IReadWriteCommandFactory GetCommandFactory() { return __CommandFactory; }

    public void SetCommandFactory(IReadWriteCommandFactory factory) { __CommandFactory = factory; }

    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
    {
        ReadSectorsCommand command = new ReadSectorsCommand(this);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
    {
        WriteSectorsCommand command = new WriteSectorsCommand(this);
        command.Set(byteData, LBA, LBCount, timeout);
        return command;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    {
        WriteSectorsCommand command = new WriteSectorsCommand(this);
        command.Set(copyBuffer, LBA, LBCount, timeout);
        return command;
    }

    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) throws ATADeviceException
    {
        // The command runs on the calling thread; its data result is stored as the last read
        // result before the buffer is returned.
        ReadSectorsCommand command = GetCommandFactory().CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
        command.run();
        __LastReadResult = command.Result().Result();
        return command.Result();
    }

    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException
    {
        return ReadSectors(1, LBA, LBCount, mode, timeOut, false);
    }

    public DiskResultWithData WriteSectors(CopyBuffer buffer, long LBA, int LBCount, int timeOut) throws ATADeviceException
    {
        WriteSectorsCommand command = GetCommandFactory().CreateWriteSectorsCommand(buffer, LBA, LBCount, timeOut);
        command.run();
        __LastWriteResult = command.Result();
        return command.Result();
    }

    public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException
    {
        // Writes from a byte array use DEFAULT_TIMEOUT.
        WriteSectorsCommand command = GetCommandFactory().CreateWriteSectorsCommand(byteData, LBA, LBCount, DEFAULT_TIMEOUT);
        command.run();
        __LastWriteResult = command.Result();
        return command.Result();
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException
    {
        // Two allocations are requested when useTwoAllocationCount is set, otherwise one.
        return ReadSectors(useTwoAllocationCount ? 2 : 1, block.LBA(), block.CountAsInt(), mode, timeOut, useReadLong);
    }

    @Override
    public DiskResultWithData Write(CopyBuffer buffer, long LBA, int LBCount, int timeOut) throws ATADeviceException
    {
        return WriteSectors(buffer, LBA, LBCount, timeOut);
    }

    public DiskResultWithData LastReadResult() { return __LastReadResult; }

    public DiskResultWithData LastWriteResult() { return __LastWriteResult; }

    public void SetLastReadResult(DiskResult lastReadResult) { __LastReadResult = DiskResultWithData.Create(lastReadResult, 0); }

    public void SetLastWriteResult(DiskResult lastWriteResult) { __LastWriteResult = DiskResultWithData.Create(lastWriteResult, 0); }

    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) { __UnreadablePattern = pattern; }

    /**
     * A null pattern and an empty pattern both give false.
     */
    public boolean MustUnreadableSectorsBeWritten() { return __UnreadablePattern != null && !__UnreadablePattern.isEmpty(); }

    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        // Both directions go through TransferSectors; the device id and DMA flag do not change the
        // transfer.
        return TransferSectors(buffer, LBA48Supported, LBA, LBCount, timeout, true);
    }

    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        return TransferSectors(buffer, LBA48Supported, LBA, LBCount, DEFAULT_TIMEOUT, false);
    }

    // READ/WRITE DMA (EXT) from/to the buffer's position, as many commands as the count field needs
    private int TransferSectors(ByteBuffer buffer, boolean LBA48Supported, long LBA, int LBCount, int timeout, boolean isReading)
    {
        // 0x25 is READ DMA EXT, 0xC8 READ DMA, 0x35 WRITE DMA EXT and 0xCA WRITE DMA. One command
        // moves at most 65536 sectors with LBA48 or 256 without, the ATA maximum of a 16-bit or
        // 8-bit count.
        int command = isReading ? (LBA48Supported ? 0x25 : 0xC8) : (LBA48Supported ? 0x35 : 0xCA);
        int sectorSize = SectorSize();
        return TransferInChunks(LBA, LBCount, isReading, LBA48Supported ? 65536 : 256, (done, count) ->
        {
            // Each chunk gets its own array at offsets relative to the buffer's position, which
            // absolute get and put leave unmoved. Writes copy from the buffer first, and reads
            // copy back only on success. For example, with 512-byte sectors the second 256-sector
            // chunk starts 131072 bytes past the position.
            byte[] data = new byte[count * sectorSize];
            int offset = buffer.position() + done * sectorSize;
            if (!isReading)
                buffer.get(offset, data);
            ATAResultWithData result = ProcessCommand(command, LBA48Supported, LBA + done, count, data, isReading ? DataDirection.ddIn : DataDirection.ddOut, timeout);
            // Maps the channel result to TransferInChunks codes: an error gives -1, an abort -3,
            // and a RDY timeout or any other result -2.
            switch (result.Result())
            {
                case ataOk:
                    break;
                case ataERR:
                    return -1;
                case ataUserAborted:
                    return -3;
                default:
                    return -2;
            }
            if (isReading)
                buffer.put(offset, data);
            return 0;
        });
    }

    // the emulated bad sectors checked, then the sectors moved by transfer(done, count) in chunks of maxCount while not
    // aborted; 0 = done, -1 = error, -2 = timeout, -3 = aborted (transfer answers 0 or one of these)
    protected int TransferInChunks(long LBA, int LBCount, boolean isReading, int maxCount, IntBinaryOperator transfer)
    {
        // The emulated check covers the whole range before any command, so an emulated bad sector
        // fails the request with no data moved; a timeout there gives -2, any other failure -1.
        Result emulatedBad = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, isReading);
        if (!emulatedBad.OK())
            return emulatedBad.Timeout() ? -2 : -1;
        // Busy stays set for the whole loop and is cleared in finally, even when transfer throws.
        __IsBusy = true;
        try
        {
            // An abort is checked and consumed before each chunk, so a chunk already sent is not
            // interrupted. For example, 600 sectors with maxCount 256 run as chunks of 256, 256
            // and 88, and a zero or negative count sends nothing and returns 0.
            for (int done = 0; done < LBCount; done += maxCount)
            {
                if (IsAborted())
                {
                    CancelAbortCurrentOperation();
                    return -3;
                }
                int code = transfer.applyAsInt(done, Math.min(LBCount - done, maxCount));
                if (code != 0)
                    return code;
            }
            return 0;
        }
        finally
        {
            __IsBusy = false;
        }
    }

    private ATAResultWithData ProcessCommand(int command, boolean LBA48, long LBA, int count, byte[] data, DataDirection direction, int timeout)
    {
        // 0x40 sets the LBA bit and 0x50 adds bit 4 for the slave.
        int device = Location() == ATADeviceLocation.dlSlave ? 0x50 : 0x40;
        int transferSize = data == null ? 0 : data.length;
        if (!LBA48)
            return Channel().ProcessATACommand(new ATARegisters(0, count, (int)LBA, (int)(LBA >> 8), (int)(LBA >> 16), device | (int)(LBA >> 24) & 0x0F, command), data, direction, timeout, transferSize);
        // LBA48 sends the low bytes of count and LBA in the first register set, and count bits 8
        // to 15 and LBA bits 24 to 47 in the second.
        return Channel().ProcessATACommand48(new ATARegisters(0, count, (int)LBA, (int)(LBA >> 8), (int)(LBA >> 16), device, command),
                new ATARegisters(0, count >> 8, (int)(LBA >> 24), (int)(LBA >> 32), (int)(LBA >> 40), 0, 0), data, direction, timeout, transferSize);
    }

    private ATAResultWithData Verify(boolean LBA48, long LBA, short LBCount, int timeOut)
    {
        // An emulated bad range returns its emulated result without touching the drive.
        ATAResultWithData emulatedBad = DarthVader.GetDestructionATAStatus(Channel(), LBA, LBCount, true);
        if (!emulatedBad.IsOK())
            return emulatedBad;
        // 0x42 is READ VERIFY SECTORS EXT and 0x40 is READ VERIFY SECTORS. The short count is
        // taken unsigned, so -1 becomes 65535.
        return ProcessCommand(LBA48 ? 0x42 : 0x40, LBA48, LBA, LBCount & 0xFFFF, null, DataDirection.ddNone, timeOut);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short LBCount, int timeOut) { return Verify(false, LBA, LBCount, timeOut); }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short LBCount, int timeOut) { return Verify(true, LBA, LBCount, timeOut); }

    public ATAResultWithData ReadVerify(long LBA, short LBCount, int timeOut)
    {
        // Chooses the 48-bit form whenever IDENTIFY reports LBA48, whatever the LBA.
        return LBA48Supported() ? ReadVerifyLBA48(LBA, LBCount, timeOut) : ReadVerifyLBA28(LBA, LBCount, timeOut);
    }

    @Override
    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException
    {
        // The disk's own location applies, not the argument.
        return ReadVerify(LBA, LBCount, DEFAULT_TIMEOUT);
    }

    public ATAResultWithData ReadNativeMaxAddressExt()
    {
        // 0x27 is READ NATIVE MAX ADDRESS EXT and 0xF8 is READ NATIVE MAX ADDRESS. Neither carries
        // data; the address comes back in the returned registers.
        return ProcessCommand(0x27, true, 0, 0, null, DataDirection.ddNone, DEFAULT_TIMEOUT);
    }

    public ATAResultWithData ReadNativeMaxAddress()
    {
        return ProcessCommand(0xF8, false, 0, 0, null, DataDirection.ddNone, DEFAULT_TIMEOUT);
    }

    // SET MAX must follow READ NATIVE MAX; a count of 1 keeps the new size over power cycles
    public ATAResultWithData SetMaxAddress(long LBA)
    {
        // The READ NATIVE MAX result is discarded. SET MAX ADDRESS EXT (0x37) or SET MAX ADDRESS
        // (0xF9) follows in the same addressing mode.
        boolean LBA48 = LBA48Supported();
        if (LBA48)
            ReadNativeMaxAddressExt();
        else
            ReadNativeMaxAddress();
        return ProcessCommand(LBA48 ? 0x37 : 0xF9, LBA48, LBA, 1, null, DataDirection.ddNone, DEFAULT_TIMEOUT);
    }

    // an ATA command with 28-bit LBA; the data read comes back as the result's bytes
    public Result ProcessCustomCommand(long command, long features, long lba, long sectorCount, byte[] data, DataDirection dataDirection)
    {
        // A read allocates 512 bytes per requested sector whatever the drive's sector size, so a
        // count of 2 gives 1024 bytes. Other directions send the caller's array as given.
        byte[] buffer = dataDirection == DataDirection.ddIn ? new byte[512 * (int)sectorCount] : data;
        int length = buffer == null ? 0 : buffer.length;
        ATAResultWithData ataResult = CustomCommand(command, features, lba, sectorCount, buffer, dataDirection, DEFAULT_TIMEOUT);
        // Only Ok or Error is reported, and the result is marked as bytes only after a successful
        // read.
        Result result = new Result(ataResult.IsOK() ? DiskResult.Ok : DiskResult.Error, buffer == null ? null : ByteBuffer.wrap(buffer), length);
        return dataDirection == DataDirection.ddIn && ataResult.IsOK() ? result.SetBytesResult() : result;
    }

    private ATAResultWithData CustomCommand(long command, long features, long lba, long sectorCount, byte[] buffer, DataDirection dataDirection, int timeout)
    {
        int device = Location() == ATADeviceLocation.dlSlave ? 0x50 : 0x40;
        // The command is always 28-bit: each value is narrowed to int, and LBA bits 24 to 27 go
        // into the Device nibble.
        return Channel().ProcessATACommand(new ATARegisters((int)features, (int)sectorCount, (int)lba, (int)(lba >> 8), (int)(lba >> 16), device | (int)(lba >> 24) & 0x0F, (int)command),
                buffer, dataDirection, timeout, buffer == null ? 0 : buffer.length);
    }

    // SMART is enabled (IDENTIFY word 85)
    @Override
    public boolean SmartSupported() { return (IdentifyWord(85) & 0x1) != 0; }

    @Override
    public Result SwitchSmart(boolean state) { return ProcessCustomCommand(0xB0, state ? 0xD8 : 0xD9, SMART_KEY, 0, null, DataDirection.ddNone); }

    @Override
    public Result ReadSmartFeatureReadData() { return ProcessCustomCommand(0xB0, 0xD0, SMART_KEY, 1, null, DataDirection.ddIn); }

    @Override
    public Result ReadSmartFeatureThreshold() { return ProcessCustomCommand(0xB0, 0xD1, SMART_KEY, 1, null, DataDirection.ddIn); }

    // the SCT data table 2 (HDA temperature history): the SCT command written to log E0h, the table read from log E1h
    @Override
    public Result ReadSmartTemperatureHistory()
    {
        // Builds the SCT command block: action code 5 (data table), function 1 (read) and table id
        // 2, as little-endian words at bytes 0, 2 and 4.
        byte[] sctCommand = new byte[512];
        sctCommand[0] = 5;
        sctCommand[2] = 1;
        sctCommand[4] = 2;
        // SMART WRITE LOG (0xD6) to log E0h sends the command. SMART READ LOG (0xD5) from log E1h
        // then fetches the table, and only if the write succeeded.
        Result result = ProcessCustomCommand(0xB0, 0xD6, SMART_KEY | 0xE0, 1, sctCommand, DataDirection.ddOut);
        return result.OK() ? ProcessCustomCommand(0xB0, 0xD5, SMART_KEY | 0xE1, 1, null, DataDirection.ddIn) : result;
    }

    public Result ReadDeviceConfigurationOverlay()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Result RestoreDeviceConfigurationOverlay()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // SCT Long Sector Access (action 1, function 2: write) of the LBA: its data zeros and its ECC bytes all ones, which
    // match no zero sector, so that the drive reports the sector uncorrectable until it is written again
    public ATAResult MakeBadSCT(long LBA, int timeOut)
    {
        byte[] sctCommand = new byte[512];
        // Action 1 and function 2 are little-endian words at bytes 0 and 2, followed by the 8-byte
        // LBA at offset 4.
        ByteBuffer.wrap(sctCommand).order(ByteOrder.LITTLE_ENDIAN).putShort(0, (short)1).putShort(2, (short)2).putLong(4, LBA);
        byte[] longSector = new byte[1024];
        // Two sectors of long data: 512 bytes of zeros, then 512 bytes of 0xFF, sent to log E1h
        // with a count of 2.
        Arrays.fill(longSector, 512, longSector.length, (byte)0xFF);
        ATAResultWithData result = CustomCommand(0xB0, 0xD6, SMART_KEY | 0xE0, 1, sctCommand, DataDirection.ddOut, timeOut);
        // Returns the result of the first step that fails, or of the data write.
        return (result.IsOK() ? CustomCommand(0xB0, 0xD6, SMART_KEY | 0xE1, 2, longSector, DataDirection.ddOut, timeOut) : result).Result();
    }

    public ATAResultWithData ReadLong(long LBA, int timeOut)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
