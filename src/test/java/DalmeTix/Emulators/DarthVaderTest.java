package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.HDDChannel;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;

import Common.ATAStatus;
import Common.Enums.ATAResult;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DarthVaderTest
{
    /**
     * Reads give 0 and the status is always ready, so every outcome below comes from DarthVader
     * alone.
     */
    private final ATAChannel __Channel = new HDDChannel(null, PortCommutation.SATA, 0)
    {
        @Override public byte ReadB(IDERegister register) { return 0; }
        @Override public short ReadW(IDERegister register, ATADeviceLocation location) { return 0; }
        @Override public void WriteB(IDERegister register, byte value) { }
        @Override public void WriteW(IDERegister register, short value) { }
        @Override public ATAStatus ReadStatusImmediate(ATADeviceLocation location) { return ATAStatus.ReadyStatus(); }
        @Override public void Reset(ATADeviceLocation location) { }
        @Override public boolean IsDeviceAttached() { return true; }
        @Override public boolean WaitDeviceAttached() { return true; }
    };

    @Test
    void RangeTurnsBadAndBack()
    {
        // Destroy before Activate leaves sector 15 readable.
        DarthVader.Destroy(__Channel, new long[] { 10 }, new long[] { 19 }, new boolean[] { false }, new long[] { 0 }, new boolean[] { false });
        assertTrue(DarthVader.GetDestructionStatus(__Channel, 15, 1, true).OK());

        DarthVader.Activate(__Channel);
        DarthVader.Destroy(__Channel, new long[] { 10, 30 }, new long[] { 19, 30 }, new boolean[] { false, true }, new long[] { 0, 5 }, new boolean[] { false, true });
        assertTrue(DarthVader.GetStatus(__Channel));
        // Ranges are inclusive. 5 + 5 stops at 9 and 20 + 10 starts past 19, so both pass. 5 + 6
        // reaches 10, and 19 is still inside 10–19.
        assertTrue(DarthVader.GetDestructionStatus(__Channel, 5, 5, true).OK());
        assertTrue(DarthVader.GetDestructionStatus(__Channel, 20, 10, true).OK());
        assertFalse(DarthVader.GetDestructionStatus(__Channel, 5, 6, true).OK());
        assertFalse(DarthVader.GetDestructionStatus(__Channel, 0, 40, true).OK());
        assertFalse(DarthVader.GetDestructionStatus(__Channel, 19, 1, true).OK());
        // With false as the last argument the 10–19 range passes, but sector 30 still times out.
        assertTrue(DarthVader.GetDestructionStatus(__Channel, 15, 1, false).OK());
        assertTrue(DarthVader.GetDestructionStatus(__Channel, 30, 1, false).Timeout());
        // The 10–19 range gives ataERR while sector 30 gives a DRQ timeout.
        assertEquals(ATAResult.ataERR, DarthVader.GetDestructionATAStatus(__Channel, 12, 2, true).Result());
        assertEquals(ATAResult.ataDRQTimeout, DarthVader.GetDestructionATAStatus(__Channel, 30, 1, true).Result());

        // Restore clears the ranges but leaves the channel active until Deactivate.
        DarthVader.Restore(__Channel);
        assertTrue(DarthVader.GetDestructionStatus(__Channel, 15, 1, true).OK());
        DarthVader.Deactivate(__Channel);
        assertFalse(DarthVader.GetStatus(__Channel));
    }
}
