package MeltaNix.Imaging;

import Common.Block;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

/**
 * The imaging map in memory: the sectors of the range not processed yet.
 * A cursor is the block where the next block is looked for, at most as long as the cursor.
 */
class RemoteImagingMapMock
{
    private final RangeSet<Long> __Unprocessed = TreeRangeSet.create();

    RemoteImagingMapMock(Block range)
    {
        __Unprocessed.add(Range.closedOpen(range.LBA(), range.NextAfterLastLBA()));
    }

    // the first unprocessed sectors from the cursor on
    Block FindForwardBlock(Block cursor)
    {
        RangeSet<Long> left = __Unprocessed.subRangeSet(Range.atLeast(cursor.LBA()));
        if (left.isEmpty())
        {
            return null;
        }
        Range<Long> first = left.asRanges().iterator().next();
        return new Block(first.lowerEndpoint(), Math.min(cursor.Count(), first.upperEndpoint() - first.lowerEndpoint()));
    }

    // the last unprocessed sectors up to the cursor's end
    Block FindBackwardBlock(Block cursor)
    {
        RangeSet<Long> left = __Unprocessed.subRangeSet(Range.lessThan(cursor.NextAfterLastLBA()));
        if (left.isEmpty())
        {
            return null;
        }
        Range<Long> last = left.asDescendingSetOfRanges().iterator().next();
        long lba = Math.max(last.lowerEndpoint(), last.upperEndpoint() - cursor.Count());
        return new Block(lba, last.upperEndpoint() - lba);
    }

    void BlockProcessed(Block block)
    {
        __Unprocessed.remove(Range.closedOpen(block.LBA(), block.NextAfterLastLBA()));
    }
}
