/*
 * Checks that LinearChecksumCalculator hashes the given range of each CopyBuffer it receives, and
 * that it returns the buffers to CopyBufferManager afterwards.
 */
package Hashing.Calculators;

import static org.junit.jupiter.api.Assertions.*;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Hashing.Digest;
import Hashing.HashType;

import java.util.Set;
import org.junit.jupiter.api.Test;

class LinearChecksumCalculatorTest {
    @Test
    void HashesCopyBuffersInTheBackgroundAndFreesThem() {
        Object disk = new Object();
        Digest expected = new Digest(HashType.htSHA256);
        LinearChecksumCalculator calculator = new LinearChecksumCalculator(0, HashType.htSHA256);
        calculator.start();
        CopyBuffer first = CopyBufferManager.Instance().Allocate(disk);
        CopyBuffer second = CopyBufferManager.Instance().Allocate(disk);
        long lba = 0;
        for (CopyBuffer buffer : new CopyBuffer[] {first, second}) {
            // Each buffer is filled with its LBA as a byte value, and the same 3584 bytes from
            // offset 512 go both to the reference Digest and to the calculator.
            buffer.Fill(0, 4096, (byte) lba);
            expected.UpdateByteBuffer(buffer.Buffer(), 512, 3584);
            calculator.Update(buffer, 512, 3584, lba, true);
            lba += 8;
        }
        assertEquals(expected.GetFinalDigest(), calculator.GetChecksum());
        // The next two allocations for the same owner give back these two buffers, which shows the
        // calculator freed both.
        assertEquals(Set.of(first, second), Set.of(CopyBufferManager.Instance().Allocate(disk), CopyBufferManager.Instance().Allocate(disk)));
        calculator.Stop();
    }
}
