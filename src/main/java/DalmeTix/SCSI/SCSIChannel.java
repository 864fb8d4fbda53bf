/*
 * Builds ATA PASS-THROUGH command blocks and sends a channel's register-level ATA commands to the
 * attached SCSIDisk as one such block. ProcessATACommand turns the task-file registers into a
 * 12-byte block, stages outgoing data in the channel's single copy buffer, runs the block through
 * the disk's ExecuteCommand, and copies incoming data back on success. Every static builder ends
 * in CreateCommandBlock. Register reads and writes do nothing, and the reported status depends
 * only on whether a device is attached.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Helper;
import Common.Result;

import java.nio.ByteBuffer;

// A port whose disk the OS reaches through the SCSI layer; ATA commands go to it in ATA PASS-THROUGH CDBs (SAT)
public abstract class SCSIChannel extends ATAChannel
{
    /**
     * One buffer per channel, shared by ProcessATACommand and by SCSIDisk commands that pass no
     * buffer of their own, such as Trim and ScsiInquiry.
     */
    private final CopyBuffer __CopyBuffer = new CopyBuffer(CopyBufferManager.BUFFER_SIZE);

    public SCSIChannel(ATAController controller, PortCommutation port, int index)
    {
        super(controller, port, index);
    }

    public CopyBuffer CopyBuffer() { return __CopyBuffer; }

    public SCSIDisk Disk() { return (SCSIDisk)MasterDevice(); }

    public static byte[] Create28BitCommand(byte command, DataDirection direction, boolean useDMA, long lba, int count)
    {
        return CreateCommandBlock(command, 0, direction, useDMA, lba, count, direction == DataDirection.ddNone, false);
    }

    public static byte[] Create28BitCommand(byte command, DataDirection direction, int count)
    {
        return Create28BitCommand(command, direction, false, 0, count);
    }

    public static byte[] Create48BitCommand(byte command, DataDirection direction, boolean useDMA, long lba, int count)
    {
        return CreateCommandBlock(command, 0, direction, useDMA, lba, count, direction == DataDirection.ddNone, true);
    }

    public static byte[] Create48BitCommand(byte command, DataDirection direction, int count)
    {
        return Create48BitCommand(command, 0, direction, count);
    }

    public static byte[] Create48BitCommand(byte command, int feature, DataDirection direction, int count)
    {
        return CreateCommandBlock(command, feature, direction, false, 0, count, direction == DataDirection.ddNone, true);
    }

    public static byte[] CreateATACommandBlock(byte command, int feature, DataDirection direction, long lba, int count, boolean checkCondition, boolean extend)
    {
        return CreateCommandBlock(command, feature, direction, false, lba, count, checkCondition, extend);
    }

    // ATA PASS-THROUGH(12) for a 28-bit command, (16) for a 48-bit one; the count field gives the sectors to move,
    // CK_COND (checkCondition) has the registers come back in the sense data; non-data commands ask for them
    private static byte[] CreateCommandBlock(byte command, int feature, DataDirection direction, boolean useDMA, long lba, int count, boolean checkCondition, boolean extend)
    {
        // Protocol per SAT: 3 non-data, 4 PIO in, 5 PIO out, 6 DMA. DMA overrides direction only
        // when data moves, so a DMA read gives 6, shifted into byte 1 as 0x0C.
        int protocol = direction == DataDirection.ddNone ? 3 : useDMA ? 6 : direction == DataDirection.ddIn ? 4 : 5;
        // 0x0E and 0x06 differ only in 0x08, the bit set for data coming in; a non-data command
        // has no flags besides CK_COND.
        int flags = (checkCondition ? 0x20 : 0) | (direction == DataDirection.ddNone ? 0 : direction == DataDirection.ddIn ? 0x0E : 0x06);
        // 0x40 is the LBA bit. A 28-bit command adds LBA bits 24 to 27, so LBA 0x0ABCDEF0 gives
        // 0x4A; a 48-bit command carries those bits in the LBA bytes instead.
        int device = 0x40 | (extend ? 0 : (int)(lba >> 24) & 0x0F);
        if (!extend)
            return new byte[] { (byte)0xA1, (byte)(protocol << 1), (byte)flags, (byte)feature, (byte)count, (byte)lba, (byte)(lba >> 8), (byte)(lba >> 16), (byte)device, command, 0, 0 };
        // Each 16-bit field goes high byte first, so LBA 0x12345678 fills bytes 7 to 12 with 12 78
        // 00 56 00 34; bit 0 of byte 1 marks the extended form.
        return new byte[] { (byte)0x85, (byte)(protocol << 1 | 1), (byte)flags, (byte)(feature >> 8), (byte)feature, (byte)(count >> 8), (byte)count,
            (byte)(lba >> 24), (byte)lba, (byte)(lba >> 32), (byte)(lba >> 8), (byte)(lba >> 40), (byte)(lba >> 16), (byte)device, command, 0 };
    }

    // the registers as one ATA PASS-THROUGH to the port's disk, the data through the copy buffer
    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters registers, byte[] byteData, DataDirection direction, int rdyTimeout, int transferSize)
    {
        // Only 24 bits come from these registers; LBA bits 24 to 27 reach the disk through the
        // device register, which is copied into byte 8 below.
        long lba = (registers.LBALow() & 0xFF) | (registers.LBAMid() & 0xFF) << 8 | (registers.LBAHigh() & 0xFF) << 16;
        byte[] cdb = CreateATACommandBlock(registers.Command(), registers.Features() & 0xFF, direction, lba, registers.SectorCount() & 0xFF, direction == DataDirection.ddNone, false);
        // Replaces the computed device byte with the caller's own register, so its LBA bit and
        // high LBA nibble are sent exactly as set.
        cdb[8] = registers.Device();
        ByteBuffer buffer = __CopyBuffer.Buffer();
        // Absolute put and get leave the shared buffer's position untouched. Outgoing data is
        // staged before the command; incoming data is copied back only when the command succeeded.
        if (direction == DataDirection.ddOut)
            buffer.put(0, byteData, 0, transferSize);
        Result result = Disk().ExecuteCommand(cdb, direction, buffer, transferSize, rdyTimeout);
        if (direction == DataDirection.ddIn && result.OK())
            buffer.get(0, byteData, 0, transferSize);
        return Helper.ConvertToATAResultWithMillitime(result);
    }

    // no IDE registers: the disk is ready while it is attached
    @Override
    public byte ReadB(IDERegister register) { return 0; }

    @Override
    public short ReadW(IDERegister register, ATADeviceLocation location) { return 0; }

    @Override
    public void WriteB(IDERegister register, byte value) { }

    @Override
    public void WriteW(IDERegister register, short value) { }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        return IsDeviceAttached() ? ATAStatus.ReadyStatus() : ATAStatus.Create((byte)0xFF, 0);
    }

    @Override
    public void Reset(ATADeviceLocation location) { }
}
