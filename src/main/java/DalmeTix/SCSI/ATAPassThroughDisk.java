package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.DataDirection;

import Common.ATAResultWithData;
import Common.ATAStatusReturnDescriptor;
import Common.Buffers.CopyBuffer;
import Common.CommonConstants;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * SCSI disk that sends ATA commands as pass-through CDBs. Its name, serial number and 48-bit
 * support come from cached IDENTIFY DEVICE data.
 */
public class ATAPassThroughDisk extends SCSIDisk {

    public ATAPassThroughDisk(ATAChannel sat, String deviceLetters, int linuxId)
    {
        super(sat,deviceLetters,linuxId);
        // The disk builds its own commands through this class.
        this.SetCommandFactory(this);
    }

    /*
     * Write DMA passthrough
     *
     * @param buffer Buffer.
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @param timeout Timeout in milliseconds.
     * @return Result.
     */
    protected Result WritePassThrough(boolean LBA48Supported, ByteBuffer buffer, long LBA, int LBCount, int timeout)
    {
        // Each 48-bit write is capped at 128 KiB: 256 sectors at 512 bytes, or 32 at 4096.
        final int MAX_LBA48_SECTOR_COUNT = (131072 / SectorSize());
        Result res = Result.Error;
        byte[] cdb;
        long startLBA = LBA;
        long totalTime = 0;
        int totalCount = LBCount;
        int sectorsToWrite;
        // A zero or negative count issues no command and returns Result.Error.
        while (totalCount > 0)
        {
            if (LBA48Supported)
            {
                sectorsToWrite = Math.min(totalCount, MAX_LBA48_SECTOR_COUNT);
                cdb = SCSIChannel.Create48BitCommand((byte)0x35, DataDirection.ddOut, true, startLBA, sectorsToWrite);
            }
            else
            {
                // A 28-bit write is capped at 256 (0x100) sectors per command.
                sectorsToWrite = Math.min(totalCount, 0x100);
                cdb = SCSIChannel.Create28BitCommand((byte)0xCA, DataDirection.ddOut, true, startLBA, sectorsToWrite);
            }

            //correct offset in buffer
            int bufferPos = (int)(startLBA - LBA) * SectorSize();
            // The cast applies to the sector difference before the multiply. Example: after two
            // 256-sector chunks of 512 bytes, the position is 262144.
            buffer.position(bufferPos);
            ByteBuffer chunkBuffer = buffer.slice();

            //If BadEmulator present we also check the property here and break if Destruction = true
            Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), startLBA, sectorsToWrite, false);
            // When the emulator check is not OK, its result stands in for the device command.
            res = badEmulatorResult.OK()?ExecuteCommand(cdb, DataDirection.ddOut, chunkBuffer, sectorsToWrite * SectorSize(), timeout):badEmulatorResult;
            // A failure stops the loop. The failing result is returned, carrying only the elapsed
            // time of the chunks before it.
            if (res.Error())
                break;
            totalTime += res.ElapsedTime(TimeUnit.NANOSECONDS);
            startLBA += sectorsToWrite;
            totalCount -= sectorsToWrite;
        }
        res.SetElapsedTime(totalTime,TimeUnit.NANOSECONDS);
        return res;
    }

    /**
     * LBA48Supported.
     *
     * @return if LBA48Supported.
     */
    @Override
    public boolean LBA48Supported()
    {
        // Byte 167 is the high byte of identify word 83, so mask 0x4 is bit 10 of that word, the
        // 48-bit address flag. Only the cached identify data is read.
        final int byteNumber = 167;
        //ToDo Last Error checking
        if (__IdentifyData.length <= byteNumber)
            return false;
        return (__IdentifyData[byteNumber] & 0x4) == 0x4;
    }

    /**
     * Read native max address ext.
     *
     * @return Result.
     */
    @Override
    public ATAResultWithData ReadNativeMaxAddressExt()
    {
        // On success the native max LBA is taken from the ATA status return descriptor in the
        // sense buffer. On failure Number() is not updated here.
        byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0x27, DataDirection.ddNone, 0);
        Result result = ExecuteCommand(cdb);
        if(result.OK())
        {
            ATAStatusReturnDescriptor desc = new ATAStatusReturnDescriptor(result.SenseBuffer());
            result.SetNumberResult(desc.LBA());
        }
        ATAResultWithData ataResWithData = Helper.ConvertToATAResultWithMillitime(result);
        ataResWithData.SetShadowRegisters(0, result.Number(),0,(byte)0);
        return ataResWithData;
    }

    /**
     * Read native max address.
     *
     * @return Result.
     */
    @Override
    public ATAResultWithData ReadNativeMaxAddress()
    {
        byte[] cdb = SCSIChannel.Create28BitCommand((byte) 0xF8, DataDirection.ddNone, 0);
        Result result = ExecuteCommand(cdb);
        if(result.OK())
        {
            ATAStatusReturnDescriptor desc = new ATAStatusReturnDescriptor(result.SenseBuffer());
            result.SetNumberResult(desc.LBA());
        }
        ATAResultWithData ataResWithData = Helper.ConvertToATAResultWithMillitime(result);
        ataResWithData.SetShadowRegisters(0, result.Number(),0,(byte)0);
        return ataResWithData;
    }

    /**
     * Set max address.
     *
     * @param lba LBA number.
     * @return Result.
     */
    @Override
    public ATAResultWithData SetMaxAddress(long lba)
    {
        // Uses the 48-bit form when it is supported, and always makes the change non-volatile.
        if (LBA48Supported())
            return Helper.ConvertToATAResultWithMillitime(SetMaxAddressExt(lba, false));
        return Helper.ConvertToATAResultWithMillitime(SetMaxAddress(lba, false));
    }

    /**
     * Set max address ext.
     *
     * @param lba LBA number.
     * @param changeTemporary Change temporary if true.
     * @return Result.
     */
    public Result SetMaxAddressExt(long lba, boolean changeTemporary)
    {
        // Support of this feature must be checked
        ReadNativeMaxAddressExt();

        // ATA requires READ NATIVE MAX ADDRESS right before SET MAX ADDRESS, or the device aborts
        // the set; the result of that read is ignored. A count field of 1 keeps the new limit and
        // 0 makes it temporary.
        int volatileField = changeTemporary ? 0 : 1;

        byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0x37, DataDirection.ddNone, false, lba, volatileField);
        return ExecuteCommand(cdb, DataDirection.ddNone, 0);
    }

    /**
     * Set max address.
     *
     * @param lba LBA number.
     * @param changeTemporary Change temporary if true.
     * @return Result.
     */
    public Result SetMaxAddress(long lba, boolean changeTemporary)
    {
        // Support of this feature must be checked
        ReadNativeMaxAddress();

        // Same order and count-field rule as the 48-bit form above.
        int volatileField = changeTemporary ? 0 : 1; // Temporary -> 0, NOT Temporary -> 1

        byte[] cdb = SCSIChannel.Create28BitCommand((byte) 0xF9, DataDirection.ddNone, false, lba, volatileField);
        return ExecuteCommand(cdb, DataDirection.ddNone, 0);
    }

    /**
     * Read device configuration overlay.
     *
     * @return Result.
     */
    @Override
    public Result ReadDeviceConfigurationOverlay()
    {
        // Support of this feature must be checked

        int feature = 0xC2;          // get device-config identify
        // DCO IDENTIFY reads one 512-byte sector.
        byte[] cdb = SCSIChannel.Create48BitCommand((byte) (0xB1), feature, DataDirection.ddIn, 0x1);
        Result res = ExecuteCommand(cdb, DataDirection.ddIn, 0x200);
        return res.SetBytesResult();
    }

    /**
     * Write device configuration overlay.
     *
     * @param dco Data.
     * @return Result.
     */
    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
    {
        // Support of this feature must be checked

        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        int feature = 0xC3;          // set device-config identify
        byte[] cdb = SCSIChannel.Create48BitCommand((byte) (0xB1), feature, DataDirection.ddOut, 0x1);

        //Check sum
        dco.Data()[510] = (byte)0xA5;
        // Byte 511 is the two's complement of the sum of bytes 0..510, so all 512 bytes sum to 0
        // mod 256. Example: a sum of 0x37 gives 0xC9. The sum must be taken after the 0xA5 store,
        // and the caller's dco array is changed in place.
        byte checksum = 0;
        for (int i = 0; i < 511; i++)
            checksum += dco.Data()[i];
        dco.Data()[511] = (byte)((~checksum) + 1);

        // The signed sector is staged in the channel copy buffer before the command is sent.
        buffer.Buffer().position(0);
        buffer.Buffer().put(dco.Data());

        return ExecuteCommand(cdb, DataDirection.ddOut, 0x200);


    }

    /**
     * Restore device configuration overlay.
     *
     * @return Result.
     */
    @Override
    public Result RestoreDeviceConfigurationOverlay()
    {
        // Support of this feature must be checked
        int feature = 0xC0;          // restore device-config identify
        // DCO RESTORE transfers no data.
        byte[] cdb = SCSIChannel.Create48BitCommand((byte) (0xB1), feature, DataDirection.ddNone, 0);
        return (ExecuteCommand(cdb));
    }

    /**
     * SecurityEraseSupported.
     *
     * @return if SecurityEraseSupported.
     */
    @Override
    public boolean SecurityEraseSupported()
    {
        // Issues a fresh Identify, which also refreshes the cached identify data. Byte 164 bit 1
        // is word 82 bit 1, the security feature set flag. A failed Identify reports false.
        boolean secFeaturesSupported = true;
        Result result = Identify();
        if(result.OK())
        {
            byte[] id = result.Bytes();
            secFeaturesSupported = ((id[164] & 0x2) > 0);
            boolean secFeaturesEnabled = ((id[170] & 0x2) > 0);
        }
        else
            secFeaturesSupported = false;

        return secFeaturesSupported;
    }

    /**
     * Identify.
     *
     * @return Result.
     */
    public Result Identify()
    {
        Result result = null;
        // A failed identify is retried once, after 200 ms.
        byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0xEC, DataDirection.ddIn, 0x1);
        result = ExecuteCommand(cdb, DataDirection.ddIn, 0x200);
        if(result.IsNotOK())
        {
            Helper.ThreadSleep(200);
            result = ExecuteCommand(cdb, DataDirection.ddIn, 0x200);
        }
        if(result.OK())
        {
            // Only a successful read replaces the cache, with exactly 512 bytes.
            __IdentifyData = new byte[512];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), __IdentifyData);
            // When IsLocked() reports true, identify runs again. Its result is the one returned,
            // and the cache changes only if it succeeded.
            if(IsLocked())
            {
                result = ExecuteCommand(cdb, DataDirection.ddIn, 0x200);
                if(result.OK())
                {
                    __IdentifyData = new byte[512];
                    Helper.GetBytesFromByteBuffer(result.DataBuffer(), __IdentifyData);
                }
            }
        }
        return result;
    }

    /**
     * Read smart.
     *
     * @return Result.
     */
    @Override
    public Result ReadSmart()
    {
        String out = Smartctl("smartctl -A");
        return CheckSmartEnabled(out);
    }

    /**
     * SmartStatus.
     *
     * @return Result.
     */
    @Override
    public Result SmartStatus()
    {
        byte command = (byte)0xB0;
        int feature = 0xDA; // SMART RETURN STATUS
        // 0xC24F00 puts the SMART signature 0x4F/0xC2 into LBA mid/high, which SMART subcommands
        // require.
        long lba = 0xC24F00;
        byte[] cdb = SCSIChannel.CreateATACommandBlock(command, feature, DataDirection.ddNone, lba, 0x0, true, false);
        Result res = ExecuteCommand(cdb);
        if(res.OK())
        {
            final int smartOk = 0xC24F00;
            final int smartTreshExceed = 0x2CF400;
            String textResult;
            // The mask keeps LBA mid and high. 0xC24F back means OK and 0x2CF4 means threshold
            // exceeded; any other value also becomes Error. A failed command is returned as is,
            // with no text.
            long status = res.ATAStatusDescriptor().LBA() & 0xFFFF00;
            if(status == smartOk)
                textResult = "SMART status: OK";
            else
            {
                res = new Result(DiskResult.Error);
                if(status == smartTreshExceed)
                    textResult = "SMART status: Threshold exceeded";
                else
                    textResult = "SMART status: Undefined";
            }
            res.SetTextResult(textResult);
        }
        return res;
    }

    /**
     * Start self-test.
     *
     * @param foreground True if sync.
     * @param code 0 - off,
     *             1 - short,
     *             2 - extended,
     *             3 - conveyance,
     *             4 - selective.
     *             5 - abort.
     * @return Result.
     */
    public Result SmartTest(boolean foreground, byte code)
    {
        // Only codes 0..5 are accepted. Code 5 becomes subcommand 0x7F. Foreground sets bit 7 on
        // codes 1..4, so an extended foreground test (2) sends 0x82.
        if((code < 0) || (code > 5))
            throw new IllegalArgumentException("code < 0 || code > 5");
        if(code == 5)
            code = 0x7f;
        else if(foreground && code != 0)
            code|=0x80;
        byte command = (byte)0xB0;
        int feature = 0xD4; // EXECUTE OFF-LINE IMMEDIATE
        // ToUByte stops sign extension. (byte)0x82 is negative, and without it the OR would set
        // the upper LBA bits; the correct result is 0xC24F82.
        long lba = 0xC24F00 | Helper.ToUByte(code);
        byte[] cdb = SCSIChannel.CreateATACommandBlock(command, feature, DataDirection.ddNone, lba, 0x0, true, false);
        return (ExecuteCommand(cdb, CommonConstants.TIMEOUT_SELF_TEST));
    }

    /**
     * Switch S.M.A.R.T.
     *
     * @param state Switch state.
     * @return Result.
     */
    @Override
    public Result SwitchSmart(boolean state)
    {
        byte command = (byte)0xB0;
        // The SMART signature is placed in the LBA here as well.
        int feature = state ? 0xD8 : 0xD9; // SMART ENABLE : DISABLE OPERATIONS
        final long lba = 0xC24F00;
        byte[] cdb = SCSIChannel.CreateATACommandBlock(command, feature, DataDirection.ddNone, lba, 0x0, true, false);
        return ExecuteCommand(cdb);
    }

    /**
     * Set disk feature.
     *
     * @param feature Feature.
     * @param subcommand Subcommand.
     * @return Result.
     */
    private Result SetFeature(int feature, long subcommand)
    {
        final byte COMMAND = (byte)0xEF; // SET FEATURES
        byte[] cdb = SCSIChannel.CreateATACommandBlock(COMMAND, feature, DataDirection.ddNone, subcommand, 0x0, true, false);
        return ExecuteCommand(cdb);
    }

    /**
     * Serial number.
     *
     * @return Serial number.
     */
    @Override
    public String SerialNumber()
    {
        // The serial number is identify words 10..19, bytes 20..39. Each word holds its characters
        // byte-swapped and space-padded, hence the swap and trim.
        if(__IdentifyData.length < 40)
            return "";
        byte[] serialNumberBytes = new byte[20];
        System.arraycopy(__IdentifyData, 20, serialNumberBytes, 0, serialNumberBytes.length);
        Helper.SwapWordBytes(serialNumberBytes);
        return (new String(serialNumberBytes)).trim();
    }

    /**
     * Model.
     *
     * @return Model.
     */
    @Override
    public String Model()
    {
        // The model is identify words 27..46, bytes 54..93.
        if(__IdentifyData.length < 94)
            return "";
        byte[] bytes = new byte[40];
        System.arraycopy(__IdentifyData, 54, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);
        return (new String(bytes)).trim();
    }

    /**
     * Firmware Revision.
     *
     * @return Firmware Revision.
     */
    @Override
    public String FirmwareRevision()
    {
        // The firmware revision is identify words 23..26, bytes 46..53.
        if(__IdentifyData.length < 54)
            return "";
        byte[] bytes = new byte[8];
        System.arraycopy(__IdentifyData, 46, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);
        return (new String(bytes)).trim();
    }

    /**
     * Do read sectors.
     *
     * @param buffer Data buffer.
     * @param deviceId Device ID.
     * @param LBA48Supported LBA48Supported
     * @param useDMA useDMA.
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @param timeout Timeout in milliseconds.
     * @return Result.
     */
    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        try {
            // The busy flag is cleared in finally, even if the native read throws.
            __IsBusy = true;
            //If BadEmulator present we also check the property here and break if Destruction = true
            Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, true);
            if (badEmulatorResult.OK())
            {
                return Native.ReadPassThrough(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, SectorSize(), timeout);
            }
            else if(badEmulatorResult.Timeout())
            {
                // When the emulator blocks the read, fixed status codes are returned instead of a
                // device read: 65536 on timeout, 81 otherwise.
                return 65536;
            }
            return 81;
        }
        finally
        {
            __IsBusy = false;
        }
    }

    /**
     * Do write sectors.
     *
     * @param buffer Data buffer.
     * @param deviceId Device ID.
     * @param LBA48Supported LBA48Supported
     * @param LBA LBA number.
     * @param LBCount Block count.
     * @return Result.
     */
    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        // Collapses the result to 0 or -1, and always uses DEFAULT_TIMEOUT because this entry
        // point carries no timeout.
        Result result = WritePassThrough(LBA48Supported, buffer, LBA, LBCount,CommonConstants.DEFAULT_TIMEOUT);
        return result.OK() ? 0 : -1;
    }

    /**
     * Process custom command.
     *
     * @param command Command.
     * @param features Features.
     * @param lba LBA number.
     * @param sectorCount Block count.
     * @param data Data.
     * @param dataDirection Data direction.
     * @return Result.
     */
    public Result ProcessCustomCommand(long command, long features, long lba, long sectorCount, byte[] data, DataDirection dataDirection)
    {
        if(dataDirection == null)
            throw new IllegalArgumentException("dataDirection");
        if((dataDirection == DataDirection.ddOut) && (data == null))
            throw new IllegalArgumentException("dataDirection == DataDirection.ddOut && data == null");
        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        // Only the low 8 bits of the command are kept. The transfer length is 512 bytes per count
        // whatever SectorSize() is, so a count of 8 moves 4096 bytes.
        byte ataCommand = (byte)command;
        int ataFeatures = (int)features;
        int ataSectorCount = (int)sectorCount;
        byte[] cdb = SCSIChannel.CreateATACommandBlock(ataCommand, ataFeatures, dataDirection, lba, ataSectorCount,true, false);
        // Outgoing data is staged in the channel copy buffer. Results of ddIn commands are
        // converted to bytes.
        if(dataDirection == DataDirection.ddOut)
            buffer.FillBuffer(data);
        Result result = ExecuteCommand(cdb, dataDirection, 512 * ataSectorCount);
        if(dataDirection == DataDirection.ddIn)
            result.SetBytesResult();
        return result;
    }

    /**
     * Sector count.
     *
     * @return Sector count.
     */
    @Override
    public long SectorCount()
    {
        // Reports 0 when the internal sector count is unsupported.
        try {
            return SectorCountInternal();
        } catch (UnsupportedOperationException e) {
            return 0;
        }
    }

    /**
     * Read verify.
     *
     * @param lba LBA number.
     * @param sectorCount Block count.
     * @param timeout Timeout in milliseconds.
     * @return Result.
     */
    @Override
    public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout)
    {
        byte[] cdb = SCSIChannel.Create28BitCommand((byte) 0x40, DataDirection.ddNone, false, lba, sectorCount);
        // The emulator is checked first; a non-OK emulator result returns without sending the
        // command.
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(__Channel, lba, sectorCount, true);
        if(!badEmulatorResult.IsOK())
            return badEmulatorResult;
        Result result = ExecuteCommand(cdb);
        ATAResultWithData r = Helper.ConvertToATAResultWithMillitime(result);
        // The time is set from the elapsed nanoseconds of the executed command.
        r.SetTime(result.ElapsedTime(TimeUnit.NANOSECONDS));
        return r;
    }

    /**
     * Read verify ext.
     *
     * @param lba LBA number.
     * @param sectorCount Block count.
     * @param timeout Timeout in milliseconds.
     * @return Result.
     */
    @Override
    public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout)
    {
        byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0x42, DataDirection.ddNone, false, lba, sectorCount);
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(__Channel, lba, sectorCount, true);
        if(!badEmulatorResult.IsOK())
            return badEmulatorResult;
        Result result = ExecuteCommand(cdb);
        ATAResultWithData r = Helper.ConvertToATAResultWithMillitime(result);
        r.SetTime(result.ElapsedTime(TimeUnit.NANOSECONDS));
        return r;
    }

    /**
     * GetInformationId.
     *
     * @return String information about Device.
     */
    @Override
    public String GetInformationId()
    {
        return "ATAPassThrough Device " + __OSDeviceId;
    }
}
