/*
 * Drives Hyperscan searchers that receive data as ranges of LBAs. Feed checks that the buffer
 * length equals block count times sector size. It lets BeforeFeed detect gaps and possibly cancel,
 * feeds the data to the stream, and calls AfterFeed. Afterwards it records the next expected LBA
 * and retains the tail of the data even if the feed failed. When a range does not start at the
 * expected LBA, the stream and retained data are reset and offsets are rebased, so no match spans
 * a gap.
 */
package MeltaNix.Imaging.Artifacts;

import Common.TalvodorLogger;
import Common.Block;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanRegex;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

abstract class HyperscanSearcherBase extends ArtifactsSearcher implements AutoCloseable
{

    protected HyperscanSearcherBase(ArtifactsDeque artifacts, int previousDataLength, int sectorSize)
    {
        super(sectorSize);
        __Dequeue = artifacts;
        __PreviousData = new PreviousData(previousDataLength);
    }

    /**
     * For example, LBA 100 with 512-byte sectors gives a current base of 51200. If the previous
     * range ended there, the continuous base is unchanged; otherwise both bases become 51200.
     */
    private void ProcessDataGap(Block dataRange) throws HyperscanException
    {
        __CurrentDataBaseOffset = dataRange.LBA() * __SectorSize;
        if (__ExpectedNextLba < 0)
        {
            // first run
            __ContinuousDataBaseOffset = __CurrentDataBaseOffset;
        }
        else if (dataRange.LBA() != __ExpectedNextLba)
        {
            // Reset hyperscan state to process data separately.
            __PreviousData.Clear();
            // The reset makes Hyperscan offsets count from the new continuous base again.
            __Regex.Reset();

            // continuous data starts again at the new range
            __ContinuousDataBaseOffset = __CurrentDataBaseOffset;
        }
    }

    /**
     * Search on this data should continue.
     * @return true to continue processing, false to cancel.
     */
    protected boolean BeforeFeed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException
    {
        ProcessDataGap(dataRange);
        return true;
    }

    /**
     * Called after the data was fed to the regex.
     */
    protected void AfterFeed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException
    {
    }

    @Override
    public final void Feed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts)
            throws HyperscanException
    {
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(dataRange);
        Preconditions.checkNotNull(artifacts);
        // The buffer must hold exactly the range: Count() times the sector size bytes.
        Preconditions.checkArgument(data.remaining() == dataRange.Count() * __SectorSize);

        try
        {
            if (!BeforeFeed(data, dataRange, isLastBlock, artifacts))
            {
                return;
            }

            __Regex.Feed(data, isLastBlock);

            AfterFeed(data, dataRange, isLastBlock, artifacts);

        } catch (Throwable ex)
        {
            TalvodorLogger.Write(String.format("Hyperscan feed failed. %s", dataRange));
            TalvodorLogger.WriteError(ex);
        } finally
        {
            // Runs in finally so the next gap check is correct even when this feed failed.
            __ExpectedNextLba = dataRange.NextAfterLastLBA();
            // Pushed after the feed, so callbacks for this buffer still see the data retained from
            // the block before it.
            __PreviousData.PushData(data);
        }
    }

    /**
     * Context bytes kept on each side of a match window.
     */
    public final static int MATCH_OVERLAP = 20;
    // Longest match reported for a regular expression.
    public final static int MATCH_MAX_LENGTH = 60;
    /**
     * Full window size: 60 + 2*20 = 100 bytes.
     */
    public final static int MATCH_ACTUAL_LENGTH = MATCH_MAX_LENGTH + MATCH_OVERLAP * 2;

    @Override
    public void close() throws Exception
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Byte offset where the current uninterrupted Hyperscan stream began; stream offsets are
     * relative to it.
     */
    protected long __ContinuousDataBaseOffset;
    /**
     * Byte offset of the buffer currently being fed.
     */
    protected long __CurrentDataBaseOffset;
    /**
     * -1 means no range has been fed yet, so the first range starts the stream without a reset.
     */
    protected long __ExpectedNextLba = -1;

    protected final PreviousData __PreviousData;

    protected String[] __Patterns;

    protected final ArtifactsDeque __Dequeue;

    protected HyperscanRegex __Regex;
}
