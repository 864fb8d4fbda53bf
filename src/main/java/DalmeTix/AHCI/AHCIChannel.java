/*
 * Drives one AHCI port through native calls and keeps a twelve-byte shadow of the port's task
 * file, which answers register and status reads. A command builds a task file from ATARegisters,
 * and Execute sends it through Native.ExecuteCommand. It then copies the registers the drive
 * returned into the shadow and decodes status, error, LBA and count into the result.
 * ReadStatusImmediate, Reset, ReadB and WriteB read or rewrite that shadow. Every access locks on
 * the shadow array, so a status read cannot see a half-copied task file.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAController;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

import java.util.Arrays;
import java.util.Map;

// One port of the AHCI host; the task file keeps the registers of the port as the drive left them (PxTFD)
public class AHCIChannel extends HDDChannel
{
    /**
     * Byte offsets in the task file. Offsets 0 to 6 hold the registers of a 28-bit command:
     * Features, Count, LBA low, mid and high, Device and Command. Offset 0 is read back as Error
     * and offset 6 as Status. Offsets 7 to 11 hold the high bytes of Features, Count and LBA for
     * 48-bit commands.
     */
    private static final int ERROR = 0;
    private static final int COUNT = 1;
    private static final int LBA_LOW = 2;
    private static final int DEVICE = 5;
    private static final int STATUS = 6;
    private static final int COUNT_EXP = 8;
    private static final int LBA_LOW_EXP = 9;
    private static final int TASK_FILE_SIZE = 12;
    /**
     * Bit 0 of the status register, set when the drive ended the command with an error.
     */
    private static final int STATUS_ERR = 0x01;
    /**
     * Milliseconds that WaitDeviceAttached polls before giving up.
     */
    private static final int MAX_DEVICE_ATTACHED_TIME = 5000;

    /**
     * Only the Device register has an offset here, so ReadB and WriteB support only
     * IDERegister.Device.
     */
    private static final Map<IDERegister, Integer> REGISTER_INDEX = Map.of(IDERegister.Device, DEVICE);

    /**
     * Shadow of the task file as the drive last returned it or as Reset set it; the array is also
     * the lock for every access to it.
     */
    private final byte[] __TaskFile = new byte[TASK_FILE_SIZE];

    public AHCIChannel(ATAController controller, PortCommutation port, int index)
    {
        super(controller, port, index);
        // Starts with status 0x50 (DRDY and DSC set, BSY and ERR clear), so a status read before
        // any command does not report an error.
        __TaskFile[STATUS] = 0x50;
    }

    @Override
    public int GPIOIndex() { return Index(); }

    @Override
    public boolean IsTarget() { return __Controller instanceof TargetSataController; }

    @Override
    public boolean IsDeviceAttached() { return Native.IsDeviceAttached(Index()); }

    @Override
    public boolean WaitDeviceAttached()
    {
        // Polls every 50 ms. It returns true as soon as a device is seen, and false when the
        // channel is aborted, the 5000 ms deadline passes or the sleep is interrupted.
        long end = System.currentTimeMillis() + MAX_DEVICE_ATTACHED_TIME;
        while (!IsDeviceAttached())
        {
            if (__IsAborted || System.currentTimeMillis() > end)
                return false;
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException ex)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters registers, byte[] byteData, DataDirection direction, int rdyTimeout, int transferSize)
    {
        // Offsets 7 to 11 stay zero for a 28-bit command.
        byte[] taskFile = { registers.Features(), registers.SectorCount(), registers.LBALow(), registers.LBAMid(), registers.LBAHigh(), registers.Device(), registers.Command(), 0, 0, 0, 0, 0 };
        return Execute(taskFile, false, byteData, direction, rdyTimeout, transferSize);
    }

    @Override
    public ATAResultWithData ProcessATACommand48(ATARegisters registersLo, ATARegisters registersHi, byte[] byteData, DataDirection direction, int rdyTimeout, int transferSize)
    {
        // The low register set fills offsets 0 to 6 and the high set offsets 7 to 11; the high
        // set's Device and Command are not sent.
        byte[] taskFile = { registersLo.Features(), registersLo.SectorCount(), registersLo.LBALow(), registersLo.LBAMid(), registersLo.LBAHigh(), registersLo.Device(), registersLo.Command(),
            registersHi.Features(), registersHi.SectorCount(), registersHi.LBALow(), registersHi.LBAMid(), registersHi.LBAHigh() };
        return Execute(taskFile, true, byteData, direction, rdyTimeout, transferSize);
    }

    private ATAResultWithData Execute(byte[] taskFile, boolean LBA48, byte[] byteData, DataDirection direction, int timeout, int transferSize)
    {
        // Elapsed time counts from before the lock is taken, so time spent waiting for another
        // command on this port is included.
        long start = System.nanoTime();
        synchronized (__TaskFile)
        {
            // The native call runs under the task file lock, so commands and resets on one port
            // never overlap. A ddNone command passes no buffer. A negative return is reported as
            // an error with no shadow registers set.
            if (Native.ExecuteCommand(Index(), taskFile, direction == DataDirection.ddNone ? null : byteData, transferSize, direction == DataDirection.ddOut, timeout) < 0)
                return new ATAResultWithData(ATAResult.ataERR, System.nanoTime() - start);
            // After a successful call, taskFile holds the registers the drive returned. The shadow
            // is replaced only then, so a failed call leaves the previous status visible.
            System.arraycopy(taskFile, 0, __TaskFile, 0, TASK_FILE_SIZE);
        }
        // Decodes the returned LBA. For a 28-bit command, bits 24 to 27 come from the low nibble
        // of Device. For example, LBA low, mid and high of 0x10, 0x20 and 0x30 with Device 0xE5
        // give 0x5302010.
        long LBA = (taskFile[LBA_LOW] & 0xFF) | (taskFile[LBA_LOW + 1] & 0xFF) << 8 | (taskFile[LBA_LOW + 2] & 0xFF) << 16;
        // For LBA48, offsets 9 to 11 supply bits 24 to 47 instead of the Device nibble.
        if (LBA48)
            LBA |= (long)(taskFile[LBA_LOW_EXP] & 0xFF) << 24 | (long)(taskFile[LBA_LOW_EXP + 1] & 0xFF) << 32 | (long)(taskFile[LBA_LOW_EXP + 2] & 0xFF) << 40;
        else
            LBA |= (long)(taskFile[DEVICE] & 0x0F) << 24;
        // The count is 16-bit for LBA48, with its high byte from offset 8, and 8-bit otherwise.
        // For example, offset 8 = 0x01 and offset 1 = 0x02 give 0x0102 = 258.
        int count = (LBA48 ? (taskFile[COUNT_EXP] & 0xFF) << 8 : 0) | taskFile[COUNT] & 0xFF;
        // The result is an error exactly when the returned status has ERR set. The error byte,
        // LBA, count and status go into the result's shadow registers.
        ATAResultWithData result = new ATAResultWithData((taskFile[STATUS] & STATUS_ERR) != 0 ? ATAResult.ataERR : ATAResult.ataOk, System.nanoTime() - start);
        result.SetShadowRegisters(taskFile[ERROR] & 0xFF, LBA, count, taskFile[STATUS]);
        return result;
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        // With no device attached the status reads as 0xFF with error 0, whatever the shadow
        // holds.
        if (!IsDeviceAttached())
            return ATAStatus.Create((byte)0xFF, 0);
        synchronized (__TaskFile)
        {
            return ATAStatus.Create(__TaskFile[STATUS], __TaskFile[ERROR] & 0xFF);
        }
    }

    // COMRESET: the drive comes back with its signature, no error
    @Override
    public void Reset(ATADeviceLocation location)
    {
        synchronized (__TaskFile)
        {
            // If the native reset fails, the shadow keeps its old contents.
            if (Native.Reset(Index()) < 0)
                return;
            // Error 1 reports passed diagnostics. Count 1, LBA low 1 and LBA mid and high 0 form
            // the ATA device signature.
            Arrays.fill(__TaskFile, (byte)0);
            __TaskFile[ERROR] = __TaskFile[COUNT] = __TaskFile[LBA_LOW] = 1;
            __TaskFile[STATUS] = 0x50;
        }
    }

    @Override
    public byte ReadB(IDERegister register)
    {
        synchronized (__TaskFile)
        {
            // Maps the register to its task file offset; only Device has one.
            return __TaskFile[REGISTER_INDEX.get(register)];
        }
    }

    @Override
    public void WriteB(IDERegister register, byte value)
    {
        synchronized (__TaskFile)
        {
            __TaskFile[REGISTER_INDEX.get(register)] = value;
        }
    }

    /**
     * Word access goes through the single byte register. ReadW zero-extends, so 0xA0 reads as
     * 0x00A0, and WriteW keeps only the low byte.
     */
    @Override
    public short ReadW(IDERegister register, ATADeviceLocation location) { return (short)(ReadB(register) & 0xFF); }

    @Override
    public void WriteW(IDERegister register, short value) { WriteB(register, (byte)value); }

    // the unit switches the port's power: a drive powered up is brought up by a reset of the port
    public void OnPowerChange(boolean enabled)
    {
        // Power off leaves the shadow unchanged.
        if (enabled)
            Reset(ATADeviceLocation.dlMaster);
    }

    public void SwitchPortInterrupts(boolean enabled)
    {
        // Passes the enable flag for this port's interrupts to the native layer.
        Native.SwitchInterrupts(Index(), enabled);
    }
}
