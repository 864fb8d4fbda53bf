/*
 * Finds the ATA Status Return descriptor in descriptor-format sense data and takes the LBA out of
 * it, in its 48-bit or 28-bit form.
 */
package Common;

//The SAT "ATA Status Return" descriptor (code 09h) of descriptor-format sense data
public class ATAStatusReturnDescriptor {
    private static final int DESCRIPTOR_CODE = 0x09;
    private static final int SENSE_HEADER_LENGTH = 8;

    private final long __LBA;

    public ATAStatusReturnDescriptor(byte[] senseBuffer) {
        // Descriptors begin after the 8-byte header, and each step skips the code and length bytes
        // plus the length. If the descriptor is absent, the walk passes the end of the buffer.
        int at = SENSE_HEADER_LENGTH;
        while (at + 1 < senseBuffer.length && (senseBuffer[at] & 0xFF) != DESCRIPTOR_CODE) {
            at += 2 + (senseBuffer[at + 1] & 0xFF);
        }
        // The descriptor must reach offset 13 inside the buffer, otherwise the constructor throws.
        if (at + 13 >= senseBuffer.length) {
            throw new IllegalArgumentException("no ATA Status Return descriptor in sense data");
        }

        // The low three bytes come from alternating offsets 7, 9 and 11, so bytes 0x34, 0x12 and
        // 0x00 give 0x1234.
        long lba = (senseBuffer[at + 7] & 0xFF) | (senseBuffer[at + 9] & 0xFF) << 8 | (senseBuffer[at + 11] & 0xFF) << 16;
        // With the extend bit set, offsets 6, 8 and 10 give bits 24 to 47. Otherwise the low
        // nibble of offset 12 gives bits 24 to 27.
        if ((senseBuffer[at + 2] & 0x01) != 0) {
            lba |= (senseBuffer[at + 6] & 0xFFL) << 24 | (senseBuffer[at + 8] & 0xFFL) << 32 | (senseBuffer[at + 10] & 0xFFL) << 40;
        } else {
            lba |= (senseBuffer[at + 12] & 0x0FL) << 24;
        }
        __LBA = lba;
    }

    public long LBA() {
        return __LBA;
    }
}
