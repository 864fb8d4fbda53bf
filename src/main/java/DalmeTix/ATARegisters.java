/*
 * Holds the seven ATA task-file register values of one command, each stored as a single byte and
 * fixed at construction.
 */
package DalmeTix;

public class ATARegisters
{
    private final byte __Features;
    private final byte __SectorCount;
    private final byte __LBALow;
    private final byte __LBAMid;
    private final byte __LBAHigh;
    private final byte __Device;
    private final byte __Command;

    public ATARegisters(int features, int sectorCount, int lbaLow, int lbaMid, int lbaHigh, int device, int command)
    {
        // Each cast keeps only the low 8 bits, so 300 becomes 44 and 0xE0 becomes the signed byte
        // -32, which the getters return as is.
        __Features = (byte)features;
        __SectorCount = (byte)sectorCount;
        __LBALow = (byte)lbaLow;
        __LBAMid = (byte)lbaMid;
        __LBAHigh = (byte)lbaHigh;
        __Device = (byte)device;
        __Command = (byte)command;
    }

    public byte Features() { return __Features; }

    public byte SectorCount() { return __SectorCount; }

    public byte LBALow() { return __LBALow; }

    public byte LBAMid() { return __LBAMid; }

    public byte LBAHigh() { return __LBAHigh; }

    public byte Device() { return __Device; }

    public byte Command() { return __Command; }
}
