package MeltaNix.Communication;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.TalvodorLogger;
import Common.TransferSource;

import Communication.Commands;
import Communication.CommunicationException;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//Sends blocks' data to the PC client over one large socket, in turn on its own thread; a buffer is freed once sent
public class LargeDataSender
{
    private final CommandPacketRouter __Router;
    private final int __LargeSocketIndex;
    private final ExecutorService __SendThread = Executors.newSingleThreadExecutor();

    public LargeDataSender(CommandPacketRouter router, int largeSocketIndex)
    {
        __Router = router;
        __LargeSocketIndex = largeSocketIndex;
    }

    //The buffer's data from its start to its limit
    public void SendAsync(TransferSource source, Block block, CopyBuffer buffer)
    {
        __SendThread.submit(() ->
        {
            try
            {
                ByteBuffer data = buffer.Buffer();
                byte[] bytes = new byte[data.limit()];
                data.get(0, bytes);
                __Router.SendLarge(__LargeSocketIndex, Commands.SEND_LARGE_DATA, source, block, bytes);
            }
            catch (CommunicationException ex)
            {
                TalvodorLogger.Write(block + " - " + ex.getMessage());
            }
            finally
            {
                CopyBufferManager.Instance().Free(buffer);
            }
        });
    }
}
