/*
 * Implements the RemoteImager callbacks in process, keeping read progress in a local map built
 * from the Settings LBA range instead of talking to a remote side. The imaging code asks it for
 * the next unread block forward or backward, reports each result, and hands over data buffers,
 * which are simply freed. Failed blocks are counted as text entries, and the answer to write
 * errors is a flag the caller sets in advance.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IntermediateType;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import Common.TransferSource;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Communication.LargeDataSender;

import java.util.ArrayList;
import java.util.List;

public class RemoteImagerMock extends RemoteImager
{
    private final Settings                  __Settings;
    private final List<String>              __FacedErrors;
    
    private ImagerState                     __State;
    private boolean                         __ContinueAfterWriteError = false;
    private final RemoteImagingMapMock      __Map;
    /**
     * Guards every map lookup and update in this class so block searches and result reports do not
     * interleave.
     */
    private final Object                    __MapLocker = new Object();
    
    public RemoteImagerMock(CommandPacketRouter router, Settings settings)
    {
        // The router is shared with the data sender; the transfer source is built with zero for
        // all three values.
        super(router, new TransferSource((byte)0, (byte)0, (byte)0), new LargeDataSender(router, 0));
        __Settings = settings;
        __FacedErrors = new ArrayList<>();
        // The range is inclusive, so StartLba 0 and EndLba 999 give a block of 1000 sectors.
        __Map = new RemoteImagingMapMock(new Block(__Settings.StartLba(), __Settings.EndLba() - __Settings.StartLba() + 1));
    }
    
    /**
     * Reads the state created by CreateImagerState, so that must be called first or this throws a
     * NullPointerException.
     */
    private int BlockSize() { return __State.MaxBlockSize(); }
    
    /**
     * Each failure adds a new entry, so a block reported twice counts twice in FacedErrors.
     */
    private void AddError(long lba, long sectorCount)
    {
        Block newError = new Block(lba, sectorCount);
        __FacedErrors.add(newError.toString());

    }
    
    /**
     * Returns the map's next unprocessed block in the requested direction; null means nothing is
     * left to read.
     */
    @Override
    public Block FindNextBlockInternal(Block currentBlock, boolean isReverse)   
    {
        synchronized(__MapLocker)
        {
            if (isReverse)
            {
                return __Map.FindBackwardBlock(currentBlock);
            }
            else
            {
                return __Map.FindForwardBlock(currentBlock);
            }
        }
    }

    @Override
    public boolean CheckIfAnythingToRead(Block currentBlock, boolean isReverse)
    {
        // Runs a full map search just to test for null; the found block is discarded.
        return FindNextBlockInternal(currentBlock, isReverse) != null;
    }
    
    @Override
    public void BlockProcessed(DiskResult result, Block block, boolean isIndentedBlock, long time)
    {
        //if returned some errors - adding to error list
        if (result == DiskResult.Error || result == DiskResult.Timeout)
        {
            AddError(block.LBA(), block.Count());
            // A failed multi-sector block stays unprocessed in the map so it can be found again,
            // while a failed single sector is marked done so it is not retried forever.
            if (block.Count() == 1)
            {
                synchronized(__MapLocker)
                {
                    __Map.BlockProcessed(block);
                }
            }
        }
        
        // Results other than Ok, Error and Timeout leave both the map and the error list
        // unchanged.
        if (result == DiskResult.Ok)
        {
            synchronized(__MapLocker)
            {
                __Map.BlockProcessed(block);
            }
        }
    }
    
    @Override
    public void SendBlockRemote(Block block, CopyBuffer buffer)
    {
        // Data is not sent anywhere; the buffer is only returned to the shared manager.
        CopyBufferManager.Instance().Free(buffer);
    }
    
    @Override
    int FacedErrors() { return __FacedErrors.size(); }
    
    @Override
    public void OnProceedToNextPass(ImagerState state)
    {
        
    }
    
    public void SetContinueAfterError(boolean val)
    {
        __ContinueAfterWriteError = val;
    }
    
    @Override
    public boolean WriteErrorAskForContinuation(Block block, DiskResult[] results)
    {
        // False unless SetContinueAfterError changed it, so by default a write error is answered
        // with no continuation.
        return __ContinueAfterWriteError;
    }
    
    @Override
    ImagerState CreateImagerState(int sectorSize) 
    { 
        // Keeps the created state so BlockSize can read its maximum block size later.
        __State = new ImagerStateMock(this, sectorSize);
        return __State; 
    }
    
    @Override
    public void ImagingFinished(IntermediateType additionalInfo)
    {
    }
    
    @Override
    public void OnJump(long fromLba, long toLba)
    {
    }
    
    RemoteImagingMapMock GetMap()
    {
        return __Map;
    }
}
