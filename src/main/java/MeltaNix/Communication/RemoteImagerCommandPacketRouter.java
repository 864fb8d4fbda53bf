package MeltaNix.Communication;

import DalmeTix.Enums.IntermediateType;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.TalvodorLogger;
import Common.TransferSource;

import Communication.Commands;
import Communication.CommunicationException;

import java.util.Arrays;

//An imaging's requests to the PC client that keeps its imaging map, each one command on the reverse sockets for the
//imaging's source; the notifications that the imaging goes on without are logged when they fail
public class RemoteImagerCommandPacketRouter
{
    private final CommandPacketRouter __Router;
    private final TransferSource __Source;
    private final LargeDataSender __LargeDataSender;

    public RemoteImagerCommandPacketRouter(CommandPacketRouter router, TransferSource source, LargeDataSender largeDataSender)
    {
        __Router = router;
        __Source = source;
        __LargeDataSender = largeDataSender;
    }

    private Object Send(String command, Object... fields) throws CommunicationException
    {
        return __Router.Send(command, __Source, fields);
    }

    private Object Notify(String command, Object... fields)
    {
        try
        {
            return Send(command, fields);
        }
        catch (CommunicationException ex)
        {
            TalvodorLogger.Write(ex);
            return null;
        }
    }

    public void ImagingBlockProcessed(DiskResult result, Block block, boolean isIndentedBlock, long time) throws CommunicationException
    {
        Send(Commands.IMAGING_BLOCK_PROCESSED, result, block, isIndentedBlock, time);
    }

    //The client answers a block, {-1, 0} when nothing is left
    public Block ImagingFindNextBlock(Block currentBlock, boolean isReverseDirection, boolean isPassCheck) throws CommunicationException
    {
        Object[] block = (Object[]) Send(Commands.IMAGING_FIND_NEXT_BLOCK, currentBlock, isReverseDirection, isPassCheck);
        return new Block((Long) block[0], (Long) block[1]);
    }

    public void SendToLargeDataSenderAsync(Block block, CopyBuffer buffer)
    {
        __LargeDataSender.SendAsync(__Source, block, buffer);
    }

    //true: the imaging goes on without the targets that failed
    public boolean ImagingWriteError(Block block, DiskResult[] results) throws CommunicationException
    {
        return (Boolean) Send(Commands.IMAGING_WRITE_ERROR, block, results);
    }

    public void ImagingNotifyGrowingProgress(byte targetNumber, byte progress, long requiredSizeInBytes)
    {
        Notify(Commands.IMAGING_NOTIFY_GROWING_PROGRESS, targetNumber, progress, requiredSizeInBytes);
    }

    public void OnProceedToNextPass(int maxBlockSize, int timeout, int ioMode, long jumpSectors, boolean isReverseDirection,
            boolean disableReadLookAhead, int consecutivePowerCycles, int consecutiveErrors, int resetCount,
            int powerCycleCount, int passNumber, long cursorLba, long cursorCount, long lastLba, long lastCount)
    {
        Notify(Commands.IMAGING_ON_PROCEED_TO_NEXT_PASS, maxBlockSize, timeout, ioMode, jumpSectors, isReverseDirection,
            disableReadLookAhead, consecutivePowerCycles, consecutiveErrors, resetCount, powerCycleCount, passNumber,
            cursorLba, cursorCount, lastLba, lastCount);
    }

    public void OnDirectionChange(boolean isReverseDirection, Block lastBlockBeforeDirectionChange)
    {
        Notify(Commands.IMAGING_ON_DIRECTION_CHANGED, isReverseDirection, lastBlockBeforeDirectionChange);
    }

    public void OnImagingJump(long fromLba, long toLba)
    {
        Notify(Commands.IMAGING_ON_JUMP, fromLba, toLba);
    }

    //The results of the remote targets' writes of the block, in the targets' order
    public DiskResult[] WriteRemoteTargets(Block block) throws CommunicationException
    {
        return Arrays.stream((Object[]) Send(Commands.IMAGING_WRITE_REMOTE_TARGETS, block))
            .map(result -> DiskResult.values()[(Integer) result]).toArray(DiskResult[]::new);
    }

    public void ImagingFinished(IntermediateType additionalInformation)
    {
        Notify(Commands.IMAGING_FINISHED, additionalInformation);
    }

    public void BitlockerGUIDFound(String[] guids)
    {
        Notify(Commands.IMAGING_BITLOCKER_GUID_FOUND, (Object) guids);
    }

    //The client answers once it has the sector's block processed, when asked to wait
    public boolean ImagingIsSectorProcessed(long lba, boolean wait)
    {
        return Boolean.TRUE.equals(Notify(Commands.IMAGING_IS_SECTOR_PROCESSED, lba, wait));
    }
}
