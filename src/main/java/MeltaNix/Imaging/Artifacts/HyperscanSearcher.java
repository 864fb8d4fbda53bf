/*
 * Compiles regexes and keywords into one Hyperscan database; each keyword is encoded in the given
 * charset and turned into a byte-literal pattern bounded by \b. Before each feed, BeforeFeed
 * records the data buffer, then the base class streams it through the regex. For each match, a
 * callback converts Hyperscan's stream offset into a position in the current buffer. It then cuts
 * a window of MATCH_OVERLAP context bytes on each side of the longest possible match, borrowing
 * from the previous block when the window starts before the buffer. The window goes to the shared
 * deque through one of two reused serializer objects, so callbacks for one searcher must not run
 * concurrently.
 */
package MeltaNix.Imaging.Artifacts;

import Common.TalvodorLogger;
import Common.Block;
import Common.Helper;
import common.TalvodorCharset;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;

import MeltaNix.Scripts.HyperscanHelpers;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;

class HyperscanSearcher extends HyperscanSearcherBase
{

    /**
     * The buffer of the feed in progress; callbacks move its position and limit and restore them
     * before returning.
     */
    private ByteBuffer __CurrentData;
    /**
     * Patterns at this index and above are keywords, because CreatePatterns appends keywords after
     * all regexes.
     */
    private final int __KeywordsStartIndex;

    HyperscanSearcher(
            ArrayList<String> regexes,
            ArrayList<String> keywords,
            TalvodorCharset keywordsCharset,
            ArtifactsDeque artifacts,
            int sectorSize)
            throws HyperscanException,
            CharacterCodingException
    {

        // Retains MATCH_ACTUAL_LENGTH = 60 + 2*20 = 100 bytes from the previous block for windows
        // that start before the current buffer.
        super(artifacts, PREVIOUS_DATA_LENGTH, sectorSize);

        Preconditions.checkNotNull(regexes);
        Preconditions.checkNotNull(keywords);
        Preconditions.checkNotNull(keywordsCharset);
        Preconditions.checkNotNull(artifacts);
        // Pattern numbers are serialized as a short, so both counts must stay below
        // Short.MAX_VALUE.
        Preconditions.checkArgument(regexes.size() < Short.MAX_VALUE);
        Preconditions.checkArgument(keywords.size() < Short.MAX_VALUE);

        __Patterns = CreatePatterns(regexes, keywords, keywordsCharset);

        __KeywordsStartIndex = regexes.size();

        int size = __Patterns.length;
        __Regex = HyperscanRegex.Create(
                __Patterns,
                CreateCallbacks(size),
                HyperscanExpressionExtensions.Empty(size),
                GetRegexFlags(size));

        __Regex.Compile();
    }

    /**
     * Record layout: type byte, short pattern number, long absolute end offset, then the window
     * bytes. The header is 1+2+8 = 11 bytes, which is where the 11 in MatchSize comes from.
     */
    private class RegexSerializer extends ArtifactsDeque.AbstractMatchSerializer
    {

        short RegexNumber;
        long ToByte;
        ByteBuffer Match;

        @Override
        void Serialize(ByteBuffer dest)
        {
            dest.put((byte) ArtifactType.Regex.ordinal());
            dest.putShort(RegexNumber);
            dest.putLong(ToByte);
            dest.put(Match);
        }

        @Override
        int MatchSize()
        {
            // AddOne must call this before Serialize, because dest.put(Match) consumes the window
            // and leaves remaining at zero.
            return 11 + Match.remaining();
        }

    }

    /**
     * Record layout: type byte, long absolute start offset, short window length, then the window.
     * The header again totals 11 bytes.
     */
    private class KeywordSerializer extends ArtifactsDeque.AbstractMatchSerializer
    {

        long FromByte;
        ByteBuffer Match;

        @Override
        void Serialize(ByteBuffer dest)
        {
            dest.put((byte) ArtifactType.Keyword.ordinal());
            dest.putLong(FromByte);
            dest.putShort((short) Match.remaining());
            dest.put(Match);
        }

        @Override
        int MatchSize()
        {
            return 11 + Match.remaining();
        }

    }

    /**
     * One instance of each is reused; a callback overwrites its fields just before AddOne, which
     * serializes the record immediately under the deque's lock.
     */
    private final RegexSerializer __RegexSerializer = new RegexSerializer();
    private final KeywordSerializer __KeywordsSerializer = new KeywordSerializer();

    /**
     * For a keyword, the pattern is "\b", four characters per byte, then "\b", so a 3-byte keyword
     * gives 16 characters and (16-4)/4 = 3 bytes. Regexes have no fixed length, so the maximum is
     * used.
     */
    private int GetMatchLength(int patterNumber)
    {
        if (patterNumber >= __KeywordsStartIndex)
        {
            return (__Patterns[patterNumber].length() - 4) / 4;
        }

        return HyperscanSearcherBase.MATCH_MAX_LENGTH;
    }

    private String[] CreatePatterns(ArrayList<String> regexes, ArrayList<String> keywords, TalvodorCharset keywordsCharset)
            throws CharacterCodingException
    {
        ArrayList<String> result = new ArrayList<>();
        result.addAll(regexes);

        for (String word : keywords)
        {
            Preconditions.checkNotNull(word);
            Preconditions.checkArgument(word.length() > 0);

            // Keyword bytes in the chosen charset become hex, then regex byte literals, wrapped in
            // word boundaries.
            String convertedPattern
                    = "\\b"
                    + HyperscanHelpers.HexStringToRegexLiteralsString(
                            Helper.ConvertByteBufferToHexStringWithSpaces(Helper.ConvertStringToByteBuffer(word, keywordsCharset))) + "\\b";
            result.add(convertedPattern);
        }

        return result.toArray(new String[result.size()]);
    }

    static int[] GetRegexFlags(int size)
    {
        // Every pattern is compiled with zero flags; ArtifactsFacade.TestExpressions reuses this.
        final int[] flags = new int[size];
        return flags;
    }

    private HyperscanCallback[] CreateCallbacks(int count)
    {
        HyperscanCallback callbacks[] = new HyperscanCallback[count];

        for (int i = 0; i < callbacks.length; i++)
        {
            // Captured so each callback knows which pattern matched and whether it is a keyword.
            final int patternNumber = i;
            callbacks[i] = new HyperscanCallback()
            {

                @Override
                public boolean OnMatch(long from, long toExclusive)
                {
                    // A start offset other than 0 is only logged, and the callback returns true
                    // instead of false.
                    if (from != 0)
                    {
                        // if our regex is correct, then the match must start with 0
                        TalvodorLogger.Write(String.format("Hyperscan callback: from offset not equals zero. %d", from));
                        return true;
                    }

                    // Stays -1 if an exception occurs before the end offset is known, so the
                    // failure log still has a value.
                    long realTo = -1;
                    final int pos = __CurrentData.position();
                    final int lim = __CurrentData.limit();

                    final int length = GetMatchLength(patternNumber);
                    try
                    {
                        // offset in pattern to the end of match

                        // substract base data offset - it is for "first" block only
                        int relativeToOverlapped = (int) (toExclusive - (__CurrentDataBaseOffset - __ContinuousDataBaseOffset)) + MATCH_OVERLAP;
                        // The window start leaves room for the longest match plus context on both
                        // sides. For a regex: 124 - (60 + 40) = 24, so the window is [24,124).
                        int relativeFromOverlapped = relativeToOverlapped - (length + MATCH_OVERLAP * 2);

                        // Drops matches that end past the buffer or whose window starts before the
                        // retained previous bytes. Only cases more than MATCH_OVERLAP bytes out of
                        // range are logged.
                        if (relativeToOverlapped - MATCH_OVERLAP > __CurrentData.limit() || relativeFromOverlapped + __PreviousData.Size() < 0)
                        {
                            if (relativeToOverlapped - MATCH_OVERLAP > __CurrentData.limit()
                                    || relativeFromOverlapped + __PreviousData.Size() + MATCH_OVERLAP < 0)
                            {
                                TalvodorLogger.WriteError(String.format(
                                        "Unexpected to-offset. Pattern number: %d, to:%d, __CurrentDataBaseOffset: %d, __ContinuousDataBaseOffset: %d",
                                        patternNumber,
                                        toExclusive,
                                        __CurrentDataBaseOffset,
                                        __ContinuousDataBaseOffset
                                ));
                            }

                            return false;
                        }

                        final ByteBuffer match;
                        // The window begins in the previous block, so bytes are copied from
                        // retained data and from the current buffer.
                        if (relativeFromOverlapped < 0)
                        {
                            // attempt to match data had been carried out before. 
                            // Or data already expired.
                            if (__CurrentDataBaseOffset == 0)
                            {
                                // there were no data before our current range, but
                                // match has negative offset. there is something wrong.
                                return false;
                            }

                            if (__PreviousData.IsEmpty())
                            {
                                // Retained data is cleared after a gap; the exception is caught
                                // below and logged.
                                throw new HyperscanException("Negative offset  after reset.");
                            }

                            // THAN USUAL: create new buffer and copy overlapping matches
                            // to it.
                            match = ByteBuffer.allocateDirect((MATCH_OVERLAP * 2) + length);

                            // Restricts the window to the bytes that precede the current buffer,
                            // for example 30 bytes when relativeFromOverlapped is -30.
                            match.limit(-relativeFromOverlapped);
                            // additionally copy stored data to match.
                            __PreviousData.CopyToMatch(match, relativeFromOverlapped);
                            // if overlapping is concerned, copy previous (rest) 
                            // of current data. Fit MATCH_OVERLAP to the end of,
                            // assuming we have data here.
                            __CurrentData
                                    .position(pos)
                                    .limit(Math.min(lim, pos
                                            + (MATCH_OVERLAP * 2) + length
                                            + relativeFromOverlapped));

                            // Reopens the full window. Bytes the buffer could not supply stay
                            // zero, since a new buffer is zero-filled. clear then exposes the
                            // whole window for serialization.
                            match.limit(MATCH_OVERLAP * 2 + length);
                            match.put(__CurrentData);
                            match.clear();
                        } else if (relativeToOverlapped > lim)
                        {
                            // the match ends in the last MATCH_OVERLAP bytes: the bytes after it are zeros
                            match = ByteBuffer.allocateDirect((MATCH_OVERLAP * 2) + length);
                            // Copies from the window start to the buffer end; the zero-filled
                            // remainder stands for the missing trailing bytes.
                            match.put(__CurrentData.position(relativeFromOverlapped)).clear();
                        } else
                        {
                            // Fine: data range includes the whole pattern match.
                            __CurrentData
                                    .position(relativeFromOverlapped)
                                    .limit(relativeToOverlapped);

                            // The slice shares memory with the buffer, and restoring position and
                            // limit in finally does not change it.
                            match = __CurrentData.slice();
                        }
                        // absolute end offset of the match
                        realTo = relativeToOverlapped + __CurrentDataBaseOffset - MATCH_OVERLAP;

                        if (patternNumber >= __KeywordsStartIndex)
                        {
                            if (length > Short.MAX_VALUE)
                            {
                                // Keywords longer than Short.MAX_VALUE bytes are dropped.
                                return false;
                            }

                            // A keyword has a fixed byte length, so its absolute start follows
                            // from the end.
                            long realFrom = realTo - length;
                            __KeywordsSerializer.FromByte = realFrom;

                            __KeywordsSerializer.Match = match;
                            __Dequeue.AddOne(__KeywordsSerializer);

                        } else
                        {

                            // Regex records carry only the end offset, because the regex start is
                            // not tracked.
                            __RegexSerializer.RegexNumber = (short) patternNumber;
                            __RegexSerializer.ToByte = realTo;

                            __RegexSerializer.Match = match;
                            __Dequeue.AddOne(__RegexSerializer);

                        }

                    } catch (Throwable e)
                    {
                        // Reports the position as LBA and offset within the sector, for example
                        // realTo 4200 with 512-byte sectors gives LBA 8, offset 104.
                        TalvodorLogger.Write(String.format("Match handler failed. Pattern: %d, LBA: %d, offset: %d",
                                patternNumber,
                                realTo / __SectorSize,
                                realTo % __SectorSize));
                        TalvodorLogger.WriteError(e);
                    } finally
                    {
                        // Restores the buffer so Hyperscan's scan and the later PushData see the
                        // same position and limit as before the callback.
                        __CurrentData.position(pos).limit(lim);
                    }
                    // False lets scanning continue after a handled match.
                    return false;
                }
            };
        }

        return callbacks;
    }

    @Override
    protected boolean BeforeFeed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException
    {
        // Gap handling must run first, because it may reset the stream and base offsets that
        // callbacks rely on.
        super.BeforeFeed(data, dataRange, isLastBlock, artifacts);
        __CurrentData = data;
        return true;
    }

    /**
     * Enough bytes for a full window: 60 + 2*20 = 100.
     */
    private static final int PREVIOUS_DATA_LENGTH = MATCH_ACTUAL_LENGTH;

    @Override
    public void close() throws Exception
    {
        // Releases the compiled regex.
        __Regex.close();
    }

}
