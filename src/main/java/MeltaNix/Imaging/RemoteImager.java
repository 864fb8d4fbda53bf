/*
 * Relays an imaging run's block-level events to a remote side through a
 * RemoteImagerCommandPacketRouter built from the given router, transfer source and large-data
 * sender. The next-block lookup is prefetched. After FindNextBlock returns a block, a lookup for
 * the cursor after it starts on UnitCore's async runner, and a later call with an equal cursor
 * takes that pending result instead of querying again. Block-processed reports are queued on one
 * dedicated thread, so callers never wait for them. OnDirectionChanged drops the cached cursor, so
 * a prefetch started for the old direction is not reused.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IntermediateType;

import Common.TalvodorLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.TransferSource;

import Communication.CommunicationException;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Communication.LargeDataSender;
import MeltaNix.Communication.RemoteImagerCommandPacketRouter;
import MeltaNix.UnitCore;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RemoteImager 
{
    /**
     * Every remote call goes through this wrapper; it is created once, in the constructor.
     */
    protected final RemoteImagerCommandPacketRouter __Router;

    /**
     * Pending lookup of the block after the last one returned; null when FindNextBlock found
     * nothing.
     */
    private Future<Block> __NextBlockTask;
    /**
     * Cursor the pending lookup was started for; FindNextBlock reuses the task only when its
     * argument equals this value.
     */
    private Block __FindNextBlockTaskParameter;
    /**
     * Most recent block passed to BlockProcessed, set on the caller's thread before its report is
     * queued; WaitLastBlockProcessed reads it.
     */
    private Block __LastImagedBlock;
    
    /**
     * One worker, so reports reach the router one at a time, in the order they were submitted.
     */
    private final ExecutorService __BlockProcessedThread = Executors.newSingleThreadExecutor();
    
    public RemoteImager(CommandPacketRouter router, TransferSource source, LargeDataSender largeDataSender)
    {
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(router);
        Preconditions.checkNotNull(largeDataSender);

        __Router = new RemoteImagerCommandPacketRouter(router, source, largeDataSender);
    }
    
    //Calls the method from the main interface (from the router class)
    private void BlockProcessedInternal(DiskResult result, Block block, boolean isIndentedBlock, long time) throws CommunicationException
    {
        __Router.ImagingBlockProcessed(result, block, isIndentedBlock, time);
    }

    //Finds the next block in a given direction with related IO parameters
    private Block FindNextBlockInternal(Block currentBlock, boolean isReverseDirection, boolean isPassCheck) throws CommunicationException
    {
        Block block;
        try
        {
            // A failed first query is repeated once; an exception from the second attempt
            // propagates to the caller.
            block = __Router.ImagingFindNextBlock(currentBlock, isReverseDirection, isPassCheck);
        }
        catch (Exception e)
        {
            block = __Router.ImagingFindNextBlock(currentBlock, isReverseDirection, isPassCheck);
        }
        
        //Returns null if the block is unavailable
        if (block.LBA() == -1) return null;
        // Both markers become null, and callers such as CheckIfAnythingToRead and FindNextBlock
        // test only for null.
        if (block.Count() == 0) return null;

        return block;
    }

    //Invalidates a cached next block
    private void ClearCachedNextBlock()
    {
        // Only the cursor is cleared. With a null cursor, FindNextBlock's equals test fails, so
        // the leftover task is ignored.
        __FindNextBlockTaskParameter = null;
    }


    public Block FindNextBlockInternal(Block currentBlock, boolean isReverseDirection) throws CommunicationException
    {
        return FindNextBlockInternal(currentBlock, isReverseDirection, false);
    }

    public boolean CheckIfAnythingToRead(Block cursor, boolean isReverseDirection) throws CommunicationException
    {
        // Uses the pass-check query; the result is true when the router reports a block with a
        // real LBA and a nonzero Count.
        return FindNextBlockInternal(cursor, isReverseDirection, true) != null;
    }

    public Block FindNextBlock(Block currentBlock, boolean isReverseDirection) throws CommunicationException
    {
        if (currentBlock == null) throw new IllegalArgumentException("currentBlock");

        Block nextBlock;
        // The cached result counts only if the caller asks from exactly the cursor the prefetch
        // was started for.
        if (__NextBlockTask != null &&
            currentBlock.equals(__FindNextBlockTaskParameter))
        {
            try 
            {
                // Blocks until the background lookup finishes.
                nextBlock = __NextBlockTask.get();
            } 
            catch (InterruptedException | ExecutionException ex) 
            {
                TalvodorLogger.Write(ex);
                //Simple retry for the case when the task completed abnormally, i.e. there was an Exception
                nextBlock = FindNextBlockInternal(currentBlock, isReverseDirection);
            }
        }
        else
        {
            //Retrieve the next block right away
            nextBlock = FindNextBlockInternal(currentBlock, isReverseDirection);
        }
        
        // Reset before deciding on a new prefetch, so a null result leaves nothing cached.
        __NextBlockTask = null;
        ClearCachedNextBlock();

        if (nextBlock == null) return null;

        //caching the next block asynchronously
        Block nextCursor = ImagerState.GetNextCursor(nextBlock, currentBlock.Count(), isReverseDirection);
        // The cursor comes from ImagerState.GetNextCursor, using the returned block, the current
        // cursor's Count and the direction.
        __FindNextBlockTaskParameter = nextCursor;
        // The exception is logged and rethrown, so get() raises ExecutionException and the next
        // FindNextBlock falls back to a synchronous query.
        __NextBlockTask = UnitCore.Instance().RunAsync(new Callable<Block>() 
        {
            @Override
            public Block call() throws CommunicationException
            {
                try 
                {
                    return FindNextBlockInternal(nextCursor, isReverseDirection);
                } catch (Exception e) {
                    TalvodorLogger.Write(e); 
                    throw e; 
                }
            }
        });

        return nextBlock;
    }

    public void BlockProcessed(DiskResult result, Block block, boolean isIndentedBlock, long time)
    {
        // Recorded at once, so WaitLastBlockProcessed may refer to a block whose report is still
        // queued.
        __LastImagedBlock = block;
        // Returns without waiting; after one retry, a failure is only logged and never reaches the
        // caller.
        __BlockProcessedThread.submit(() -> 
        {
            try 
            {
                BlockProcessedInternal(result, block, isIndentedBlock, time);
            } 
            catch (CommunicationException e1) 
            {
                //Retry once, then only log the failure
                try 
                {
                    TalvodorLogger.Write("BlockProcessedInternal retry. Block:  - " + block);
                    BlockProcessedInternal(result, block, isIndentedBlock, time);
                }
                catch(CommunicationException e2)
                {
                    TalvodorLogger.Write(block + " - " + e2.getMessage());
                }
            }
        });
    }
    
    public void SendBlockRemote(Block block, CopyBuffer buffer)
    {
        __Router.SendToLargeDataSenderAsync(block, buffer);
    }

    public boolean WriteErrorAskForContinuation(Block block, DiskResult[] results)
    {
        try
        {
            // The router's answer decides whether imaging continues; a CommunicationException is
            // treated as false.
            return __Router.ImagingWriteError(block, results);
        }
        catch(CommunicationException e)
        {
            return false;
        }
    }

    public void NotifyGrowingProgress(byte targetNumber, byte progress, long requiredSizeInBytes)
    {
        __Router.ImagingNotifyGrowingProgress(targetNumber, progress, requiredSizeInBytes);
    }

    public void OnProceedToNextPass(ImagerState state)
    {
        Block block = state.GetLastBlockBeforeDirectionChange();
        // IoMode is sent as its ordinal, so the order of its constants is part of the message. The
        // state's cursor and the last block before the direction change are sent as separate LBA
        // and Count values.
        __Router.OnProceedToNextPass(state.MaxBlockSize(), state.Timeout(), state.IoMode().ordinal(),
                state.JumpSectors(), state.IsReverseDirection(), state.DisableReadLookAhead(),
                state.ConsecutivePowerCycles(), state.ConsecutiveErrors(), state.ResetCount(),
                state.PowerCycleCount(), state.PassNumber(),
                state.Cursor().LBA(), state.Cursor().Count(),
                block.LBA(), block.Count());
    }

    public void OnDirectionChanged(boolean isReverse, Block lastBlockBeforeDirectionChange)
    {
        // The cache is cleared before the router is notified, so no later FindNextBlock reuses a
        // prefetch from before the change.
        ClearCachedNextBlock();
        __Router.OnDirectionChange(isReverse, lastBlockBeforeDirectionChange);
    }

    public void OnJump(long fromLba, long toLba)
    {
        __Router.OnImagingJump(fromLba, toLba);
    }

    public DiskResult[] WriteRemoteTargets(Block block) throws CommunicationException
    {
        return __Router.WriteRemoteTargets(block);
    }

    public void ImagingFinished(IntermediateType additionalInformation)
    {
        // Reports already queued still run, but BlockProcessed after this point fails, because
        // submit on a shut-down executor throws RejectedExecutionException.
        __BlockProcessedThread.shutdown();
        __Router.ImagingFinished(additionalInformation);
    }

    public void BitlockerGUIDFound(String[] guids)
    {
        __Router.BitlockerGUIDFound(guids);
    }
    
    void WaitLastBlockProcessed()
    {
        if (__LastImagedBlock != null)
        {
            // Asks about the last recorded block's LBA; if no block was processed yet, no request
            // is made.
            __Router.ImagingIsSectorProcessed(__LastImagedBlock.LBA(), true);
        }
    }

    int FacedErrors() { return 0; }

    /**
     * The new state keeps a reference to this imager and the given sector size.
     */
    ImagerState CreateImagerState(int sectorSize) { return new ImagerState(this, sectorSize); }



}
