/*
 * Holds a hash type together with a byte array and a count of bytes.
 */
package Hashing;

import Common.Helper;

public class DigestState
{
    private final HashType __Type;
    private final byte[] __Bytes;
    private final int __BytesCount;

    public DigestState(HashType type, byte[] bytes, int bytesCount)
    {
        __Type = type;
        __Bytes = bytes;
        __BytesCount = bytesCount;
    }

    public byte[] Bytes()
    {
        return __Bytes;
    }

    public int BytesCount()
    {
        return __BytesCount;
    }

    @Override
    public String toString()
    {
        // The text shows the type, then the count in brackets, then the bytes as hex.
        return __Type + " [" + __BytesCount + "] " + Helper.ConvertBytesToHexString(__Bytes, false);
    }

}
