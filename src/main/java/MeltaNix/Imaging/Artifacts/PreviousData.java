package MeltaNix.Imaging.Artifacts;

import java.nio.ByteBuffer;

/**
 * The last bytes of the data fed before, for matches that begin there.
 */
class PreviousData
{
    private final byte[] __Data;
    private int __Size;

    PreviousData(int length)
    {
        __Data = new byte[length];
    }

    void Clear()
    {
        __Size = 0;
    }

    boolean IsEmpty()
    {
        return __Size == 0;
    }

    int Size()
    {
        return __Size;
    }

    void PushData(ByteBuffer data)
    {
        int count = Math.min(data.remaining(), __Data.length);
        int kept = Math.min(__Size, __Data.length - count);
        System.arraycopy(__Data, __Size - kept, __Data, 0, kept);
        data.get(data.limit() - count, __Data, kept, count);
        __Size = kept + count;
    }

    /**
     * Puts the last -negativeFrom stored bytes into the match.
     */
    void CopyToMatch(ByteBuffer match, int negativeFrom)
    {
        match.put(__Data, __Size + negativeFrom, -negativeFrom);
    }
}
