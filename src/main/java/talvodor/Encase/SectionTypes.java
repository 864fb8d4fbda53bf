/*
 * Fixed 16-byte section type identifiers. Each is the ASCII section name followed by zero bytes up
 * to 16 bytes.
 */
package talvodor.Encase;

public class SectionTypes
{
    public static final byte[] HEADER = new byte[]
    { 'h', 'e', 'a', 'd', 'e', 'r', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final byte[] VOLUME = new byte[]
    { 'v', 'o', 'l', 'u', 'm', 'e', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * For example, "table" is 5 letters plus 11 zero bytes.
     */
    public static final byte[] TABLE = new byte[]
    { 't', 'a', 'b', 'l', 'e', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final byte[] NEXT = new byte[]
    { 'n', 'e', 'x', 't', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final byte[] DONE = new byte[]
    { 'd', 'o', 'n', 'e', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
}
