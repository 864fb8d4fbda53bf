/*
 * Wraps the runs of sectors that differed in a comparison, as built by
 * CopyBufferWithoutResultComparer.
 */
package Common;

public class BlockComparisonResult {
    private final Block[] __UnmatchedBlocks;

    public BlockComparisonResult(Block[] unmatchedBlocks) {
        __UnmatchedBlocks = unmatchedBlocks;
    }

    public Block[] UnmatchedBlocks() {
        return __UnmatchedBlocks;
    }
}
