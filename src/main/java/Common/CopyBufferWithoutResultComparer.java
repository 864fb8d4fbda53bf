/*
 * Finds runs of consecutive sectors where the read data differs from the pattern and reports them
 * as blocks of absolute LBAs.
 */
package Common;

import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;

//Compares read sectors with a pattern buffer, sector by sector, without looking at the read's result
public class CopyBufferWithoutResultComparer {
    public BlockComparisonResult Compare(CopyBuffer read, CopyBuffer pattern, Block range, int sectorSize) {
        ByteBuffer readBuffer = read.Buffer();
        ByteBuffer patternBuffer = pattern.Buffer();
        ArrayList<Block> unmatched = new ArrayList<>();
        long runStart = -1;

        // The extra pass at i == count counts as a match, which closes a run reaching the end. For
        // example, range (1000, 5) with sectors 1 and 2 differing yields Block(1001, 2).
        for (int i = 0; i <= range.CountAsInt(); i++) {
            boolean matches = i == range.CountAsInt() || readBuffer.slice(i * sectorSize, sectorSize)
                    .equals(patternBuffer.slice((i * sectorSize) % patternBuffer.limit(), sectorSize));
            if (!matches && runStart < 0) {
                runStart = i;
            } else if (matches && runStart >= 0) {
                unmatched.add(new Block(range.LBA() + runStart, i - runStart));
                runStart = -1;
            }
        }

        return new BlockComparisonResult(unmatched.toArray(new Block[0]));
    }
}
