/*
 * A section serializes as its descriptor bytes followed by its raw data bytes. Its type is fixed
 * when the section is built.
 */
package talvodor.Encase;

public class Section
{
    /**
     * The constructor never assigns this, so it must be set before Serialize is called.
     */
    protected byte[] __Data;

    protected final SectionDescriptor __Descriptor;

    public Section(byte[] type)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("type");
        }
        __Descriptor = new SectionDescriptor(type);
    }

    public byte[] Serialize()
    {
        // Computed first, so the descriptor's CRC is in place before its bytes are taken.
        __Descriptor.CalculateCrc();
        byte[] descBytes = __Descriptor.Serialize();
        byte[] result = new byte[__Data.length + descBytes.length];
        System.arraycopy(descBytes, 0, result, 0, descBytes.length);
        System.arraycopy(__Data, 0, result, descBytes.length, __Data.length);
        return result;
    }

}
