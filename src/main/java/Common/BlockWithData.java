/*
 * A Block that also carries its data bytes, with the count taken as an int.
 */
package Common;

public class BlockWithData extends Block {
    private final byte[] __Data;

    public BlockWithData(long lba, int count, byte[] data) {
        super(lba, count);
        __Data = data;
    }

    public byte[] Data() {
        return __Data;
    }
}
