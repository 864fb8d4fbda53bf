/*
 * Describes a run of consecutive sectors by its starting LBA and sector count. Blocks compare and
 * hash by both values, so equal runs act as equal keys.
 */
package Common;

public class Block {
    private final long __LBA;
    private final long __Count;

    public Block(long lba, long count) {
        __LBA = lba;
        __Count = count;
    }

    //The block of the same size that follows the given one
    public static Block Next(Block block) {
        return new Block(block.NextAfterLastLBA(), block.__Count);
    }

    public long LBA() {
        return __LBA;
    }

    public long Count() {
        return __Count;
    }

    /**
     * The int cast keeps only the low 32 bits of a count that does not fit.
     */
    public int CountAsInt() {
        return (int) __Count;
    }

    /**
     * Block(100, 8) ends at 107, and a zero count gives the sector before the start.
     */
    public long LastLBA() {
        return __LBA + __Count - 1;
    }

    /**
     * Block(100, 8) gives 108, which Next uses as its start.
     */
    public long NextAfterLastLBA() {
        return __LBA + __Count;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Block)) {
            return false;
        }
        Block other = (Block) o;
        return __LBA == other.__LBA && __Count == other.__Count;
    }

    @Override
    public int hashCode() {
        // Mixes both values so that equal blocks get equal hashes, matching equals.
        return Long.hashCode(__LBA) * 31 + Long.hashCode(__Count);
    }

    @Override
    public String toString() {
        return "Block (" + __LBA + ", " + __Count + ")";
    }
}
