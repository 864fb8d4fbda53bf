/*
 * A segment file serializes to exactly its own header's bytes.
 */
package talvodor.Encase;

public class SegmentFile
{
    private final SegmentFileHeader __Header = new SegmentFileHeader();

    public byte[] Serialize()
    {
        return __Header.Serialize();
    }

}
