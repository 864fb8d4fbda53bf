/*
 * Builds up to three searchers from the configuration: a combined regex and keyword Hyperscan
 * searcher, a start-of-match regex searcher and an EXIF GPS searcher. Each feed passes the same
 * ArtifactsDeque to every searcher, and callers drain the results through Flush. Feed runs every
 * searcher on its own pool thread over a view of the caller's buffer, while FeedSync runs them one
 * after another on the calling thread. ValidateExpressions compiles expressions repeatedly,
 * removing each failing one, so that it can report every compile error. close shuts the pool down
 * and closes the searchers that are AutoCloseable.
 */
package MeltaNix.Imaging.Artifacts;

import Common.TalvodorLogger;
import Common.Block;
import common.TalvodorCharset;
import Common.Pair;
import Common.Regex.HsResult;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ArtifactsFacade implements AutoCloseable
{

    private final ArtifactsDeque __ArtifactsDeque;
    private final ListeningExecutorService __Pool;
    /**
     * Holds one future slot per searcher, at the same index as in __Searchers. Feed overwrites the
     * slots on each call.
     */
    private final ArrayList<ListenableFuture<Object>> __Futures;
    private final ArrayList<ArtifactsSearcher> __Searchers;
    /**
     * Bytes per LBA. The usable data length of a fed buffer is the block count times this value.
     */
    private final int __SectorSize;

    public ArtifactsFacade(
            ArrayList<String> regularExpressions,
            ArrayList<String> somRegularExpressions,
            ArrayList<String> keywords,
            TalvodorCharset keywordsCharset,
            boolean exif,
            int sectorSize)
            throws HyperscanException,
            CharacterCodingException
    {
        Preconditions.checkNotNull(keywords);
        Preconditions.checkNotNull(keywordsCharset);
        Preconditions.checkNotNull(regularExpressions);
        Preconditions.checkNotNull(somRegularExpressions);

        __SectorSize = sectorSize;

        __ArtifactsDeque = new ArtifactsDeque(ARTIFACTS_PACKET_SIZE_LIMIT, ARTIFACTS_DEQUE_SIZE_LIMIT);

        __Searchers = new ArrayList<>();
        __Futures = new ArrayList<>();

        // Regexes and keywords share one compiled database in a single searcher.
        if (!regularExpressions.isEmpty() || !keywords.isEmpty())
        {
            __Searchers.add(new HyperscanSearcher(regularExpressions, keywords, keywordsCharset, __ArtifactsDeque, __SectorSize));
        }
        if (!somRegularExpressions.isEmpty())
        {
            __Searchers.add(new HyperscanSOMSearcher(somRegularExpressions, __ArtifactsDeque, __SectorSize));
        }

        if (exif)
        {
            __Searchers.add(new ExifGpsSearcher(__SectorSize));
        }

        // Pre-fills the list with nulls so that Feed can set each slot by index.
        for (int i = 0; i < __Searchers.size(); i++)
        {
            __Futures.add(null);
        }

        // One thread per searcher lets all searchers scan a block concurrently. The minimum of one
        // thread is there because newFixedThreadPool rejects a count of zero.
        __Pool = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(Math.max(1, __Searchers.size())));

    }

    /**
     * Returns the oldest packet, flipped for reading; if it was the only packet, the deque starts
     * a fresh one.
     */
    public ByteBuffer Flush()
    {
        return __ArtifactsDeque.FlushPacket();
    }

    /**
     * The returned future completes when every searcher has processed this block. successfulAsList
     * turns a failed task into a null result instead of failing the combined future.
     */
    public Future Feed(ByteBuffer originalData, Block dataRange, boolean isLastBlock)
            throws HyperscanException
    {
        Preconditions.checkNotNull(originalData);
        Preconditions.checkNotNull(dataRange);

        // Each thread will have its own set of positions and limits by using duplicate()
        final ByteBuffer data = originalData.duplicate();
        data.order(ByteOrder.LITTLE_ENDIAN);
        // Clear sets the position to 0, ignoring the caller's position; the limit becomes the
        // range length, for example 8 blocks of 512 bytes give 4096.
        data.clear().limit(dataRange.CountAsInt() * __SectorSize);

        for (int i = 0; i < __Futures.size(); i++)
        {
            __Futures.set(i, null);
            final ArtifactsSearcher matcher = __Searchers.get(i);
            __Futures.set(i, __Pool.submit(new Callable<Object>()
            {
                @Override
                public Object call() throws HyperscanException
                {
                    try
                    {
                        // Each task gets its own slice, so searchers moving the position or limit
                        // never disturb each other. Errors are logged and swallowed, so every task
                        // returns null.
                        matcher.Feed(data.slice(), dataRange, isLastBlock, __ArtifactsDeque);
                    } catch (Throwable e)
                    {
                        TalvodorLogger.WriteError(e);
                    }
                    return null;
                }
            }));
        }

        return Futures.successfulAsList(__Futures);
    }

    /**
     * Prepares the buffer the same way as Feed but runs the searchers in order on the caller's
     * thread. A failure in one searcher is logged and the next still runs.
     */
    public void FeedSync(ByteBuffer originalData, Block dataRange, boolean isLastBlock)
            throws HyperscanException
    {
        Preconditions.checkNotNull(originalData);
        Preconditions.checkNotNull(dataRange);

        // Each thread will have its own set of positions and limits by using duplicate()
        final ByteBuffer data = originalData.duplicate();
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.clear().limit(dataRange.CountAsInt() * __SectorSize);

        for (int i = 0; i < __Searchers.size(); i++)
        {
            final ArtifactsSearcher matcher = __Searchers.get(i);
            try
            {
                // A fresh slice per searcher keeps one searcher's position changes from affecting
                // the next.
                matcher.Feed(data.slice(), dataRange, isLastBlock, __ArtifactsDeque);
            } catch (Throwable e)
            {
                TalvodorLogger.WriteError(e);
            }
        }
    }

    /**
     * Callbacks that ignore every match, used only to let a pattern set compile.
     */
    private static HyperscanCallback[] CreateEmptyCallbacks(int size)
    {
        ArrayList<HyperscanCallback> callbacks = new ArrayList<>();
        for (int i = 0; i < size; i++)
        {
            callbacks.add(new HyperscanCallback()
            {
                @Override
                public boolean OnMatch(long from, long toExclusive)
                {
                    return false;
                }
            });
        }
        return callbacks.toArray(new HyperscanCallback[callbacks.size()]);
    }

    /**
     * Returns null when the list is empty, when it compiles, or when the exception reports
     * HS_SUCCESS; otherwise it returns the compile exception.
     */
    private static HyperscanException TestExpressions(ArrayList<String> expressions)
    {
        if (expressions.size() <= 0)
        {
            return null;
        }

        // Uses the same all-zero flags as HyperscanSearcher, so validation matches how patterns
        // are really compiled.
        int[] flags = HyperscanSearcher.GetRegexFlags(expressions.size());
        try
        {
            HyperscanRegex r = HyperscanRegex.Create(
                    expressions.toArray(new String[expressions.size()]),
                    CreateEmptyCallbacks(expressions.size()),
                    HyperscanExpressionExtensions.Empty(expressions.size()),
                    flags);
            r.Compile();
            return null;

        } catch (HyperscanException e)
        {
            if (e.Result() == HsResult.HS_SUCCESS)
            {
                return null;
            }

            return e;
        }
    }

    /**
     * Each compiler error names an index in the shortened list; adding the count already removed
     * gives the reported index. For [a, bad1, c, bad2]: bad1 fails at 1 and is recorded as 1, then
     * [a, c, bad2] fails at 2, recorded as 2+1=3.
     */
    public static Pair<Integer, String>[] ValidateExpressions(String[] expressions)
    {
        ArrayList<String> copy = new ArrayList<>(Arrays.asList(expressions));
        HyperscanException e = TestExpressions(copy);
        ArrayList<Pair<Integer, String>> invalidExpressions = new ArrayList<>();

        while (e != null)
        {
            // An error that is not tied to one expression is recorded with index -1 and ends the
            // loop, because removing an expression would not help.
            if (e.Result() != HsResult.HS_COMIPLER_ERROR)
            {
                invalidExpressions.add(new Pair(-1, e.Result().Message()));
                break;
            }

            invalidExpressions.add(new Pair(e.Error().ExpressionNumber() + invalidExpressions.size(), e.Error().Message()));
            copy.remove(e.Error().ExpressionNumber());

            e = TestExpressions(copy);
        }

        return invalidExpressions.toArray(new Pair[invalidExpressions.size()]);
    }

    @Override
    public void close() throws Exception
    {
        // shutdown stops new tasks but does not wait for running ones before the searchers are
        // closed.
        __Pool.shutdown();

        for (ArtifactsSearcher s : __Searchers)
        {
            if (s instanceof AutoCloseable)
            {
                ((AutoCloseable) s).close();
            }
        }
    }

    /**
     * Each packet carries at most 2 MiB of records; once 50 packets are queued, new records are
     * dropped.
     */
    private static final int ARTIFACTS_PACKET_SIZE_LIMIT = 2 * 1024 * 1024;
    private static final int ARTIFACTS_DEQUE_SIZE_LIMIT = 50;

    static final int SERIALIZE_ARTIFACT_SIZE = 10;
    /**
     * SERIALIZE_MATCH_SIZE is SERIALIZE_ARTIFACT_SIZE plus four bytes, giving 14.
     */
    static final int SERIALIZE_MATCH_SIZE = SERIALIZE_ARTIFACT_SIZE + Integer.BYTES;

}
