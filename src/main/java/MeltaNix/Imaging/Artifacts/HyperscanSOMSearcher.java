/*
 * Compiles the regexes with leftmost start-of-match, one callback per pattern carrying its number.
 * BeforeFeed keeps the block being fed so OnMatch can copy match bytes out of it. OnMatch turns
 * the match end into a position in the current data and keeps at most MATCH_ACTUAL_LENGTH bytes
 * ending there. It takes any part before this data from the previous data, then adds a record with
 * absolute offsets through the one reused serializer.
 */
package MeltaNix.Imaging.Artifacts;

import Common.Block;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Regular expressions whose matches are reported with their start (leftmost start of match).
 * A record: type, pattern number, absolute start and end offsets, then the length and bytes of the match
 * (its last MATCH_ACTUAL_LENGTH bytes at most).
 */
class HyperscanSOMSearcher extends HyperscanSearcherBase
{
    /**
     * The same flag is passed for every pattern, so each reports its match start.
     */
    private static final int HS_FLAG_SOM_LEFTMOST = 256;

    private ByteBuffer __CurrentData;

    /**
     * The record is 1 + 2 + 8 + 8 + 2 = 21 bytes, followed by the match bytes.
     */
    private class SOMRegexSerializer extends ArtifactsDeque.AbstractMatchSerializer
    {
        short RegexNumber;
        long FromByte;
        long ToByte;
        ByteBuffer Match;

        @Override
        void Serialize(ByteBuffer dest)
        {
            dest.put((byte) ArtifactType.SOMRegex.ordinal());
            dest.putShort(RegexNumber);
            dest.putLong(FromByte);
            dest.putLong(ToByte);
            dest.putShort((short) Match.remaining());
            dest.put(Match);
        }

        @Override
        int MatchSize()
        {
            return 21 + Match.remaining();
        }
    }

    private final SOMRegexSerializer __Serializer = new SOMRegexSerializer();

    HyperscanSOMSearcher(ArrayList<String> regexes, ArtifactsDeque artifacts, int sectorSize) throws HyperscanException
    {
        super(artifacts, MATCH_ACTUAL_LENGTH, sectorSize);

        Preconditions.checkNotNull(regexes);
        // Pattern numbers are stored as shorts, hence the bound.
        Preconditions.checkArgument(regexes.size() < Short.MAX_VALUE);

        __Patterns = regexes.toArray(new String[regexes.size()]);

        int size = __Patterns.length;
        HyperscanCallback[] callbacks = new HyperscanCallback[size];
        for (int i = 0; i < size; i++)
        {
            // A fresh final per iteration gives each callback its own pattern number.
            final short patternNumber = (short) i;
            callbacks[i] = (from, toExclusive) -> OnMatch(patternNumber, from, toExclusive);
        }
        int[] flags = new int[size];
        Arrays.fill(flags, HS_FLAG_SOM_LEFTMOST);

        __Regex = HyperscanRegex.Create(__Patterns, callbacks, HyperscanExpressionExtensions.Empty(size), flags);
        __Regex.Compile();
    }

    private boolean OnMatch(short patternNumber, long from, long toExclusive)
    {
        // the end of the match in the current data, its kept bytes may begin in the previous data
        int to = (int) (toExclusive - (__CurrentDataBaseOffset - __ContinuousDataBaseOffset));
        // With to = 10, a kept length of 30 and 16 bytes of previous data, start is max(-20, -16)
        // = -16. The match then gets 16 earlier bytes plus 10 from the current data.
        int start = (int) Math.max(to - Math.min(toExclusive - from, MATCH_ACTUAL_LENGTH), -__PreviousData.Size());

        ByteBuffer match = ByteBuffer.allocate(to - start);
        if (start < 0)
        {
            // The earlier bytes go in first so the match keeps its byte order.
            __PreviousData.CopyToMatch(match, start);
        }
        // flip leaves the match readable from 0, and Serialize puts its remaining bytes.
        match.put(__CurrentData.duplicate().position(Math.max(start, 0)).limit(to)).flip();

        __Serializer.RegexNumber = patternNumber;
        // The callback offsets are relative to the continuous data base, and adding it makes them
        // absolute.
        __Serializer.FromByte = __ContinuousDataBaseOffset + from;
        __Serializer.ToByte = __ContinuousDataBaseOffset + toExclusive;
        __Serializer.Match = match;
        __Dequeue.AddOne(__Serializer);
        return false;
    }

    @Override
    protected boolean BeforeFeed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException
    {
        // The base class runs its own preparation before the current data is swapped.
        super.BeforeFeed(data, dataRange, isLastBlock, artifacts);
        __CurrentData = data;
        return true;
    }

    @Override
    public void close() throws Exception
    {
        // Releases the compiled regex set.
        __Regex.close();
    }
}
