/*
 * Sends one request packet and reads back one reply over a socket. Send borrows a free reverse
 * socket from the pool and returns it in a finally block, whether the exchange succeeds or throws.
 * SendLarge uses an indexed large socket and holds its lock for the whole exchange. Both paths
 * share the private Send, which builds the packet in the socket's data buffer, writes and flushes
 * it, then reads the reply into the same buffer. Any failure is wrapped in a
 * CommunicationException.
 */
package MeltaNix.Communication;

import Common.TransferSource;

import Communication.BinaryDataFormatter;
import Communication.CommunicationException;
import Communication.Tcp.ReverseSocketPool;
import Communication.Tcp.SocketInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//The unit's requests to the PC client over the reverse and large sockets: a request packet of the README sent, its
//reply read back
public class CommandPacketRouter
{
    private static final int HEADER_SIZE = 4;

    private final ReverseSocketPool __ReverseSockets;

    public CommandPacketRouter(ReverseSocketPool reverseSockets)
    {
        __ReverseSockets = reverseSockets;
    }

    //On a free reverse socket; the reply's result, null for none
    public Object Send(String command, TransferSource source, Object... fields) throws CommunicationException
    {
        SocketInfo socketInfo;
        try
        {
            socketInfo = __ReverseSockets.Allocate();
        }
        catch (InterruptedException ex)
        {
            throw new CommunicationException(command, ex);
        }
        try
        {
            return Send(socketInfo, command, source, fields);
        }
        finally
        {
            __ReverseSockets.Free(socketInfo);
        }
    }

    public Object SendLarge(int index, String command, TransferSource source, Object... fields) throws CommunicationException
    {
        SocketInfo socketInfo = __ReverseSockets.GetLarge(index);
        // The lock keeps two callers on the same large socket from mixing their packets or taking
        // each other's replies.
        synchronized (socketInfo)
        {
            return Send(socketInfo, command, source, fields);
        }
    }

    private static Object Send(SocketInfo socketInfo, String command, TransferSource source, Object[] fields) throws CommunicationException
    {
        try
        {
            BinaryDataFormatter formatter = socketInfo.GetFormatter();
            byte[] data = socketInfo.DataBuffer();
            // The first 4 bytes are left for the length header, which is filled in once the body
            // is written.
            ByteBuffer packet = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).position(HEADER_SIZE);
            formatter.Write(packet, command);
            // The source is sent as three values, controller, channel and device, followed by the
            // number of fields.
            packet.put(source.Controller()).put(source.Channel()).put(source.Device()).putInt(fields.length);
            for (Object field : fields)
                formatter.Write(packet, field);
            // The length excludes the header. If the body ends at position 40, the header holds
            // 36.
            packet.putInt(0, packet.position() - HEADER_SIZE);
            socketInfo.OutputStream().write(data, 0, packet.position());
            socketInfo.OutputStream().flush();

            DataInputStream input = new DataInputStream(socketInfo.InputStream());
            // DataInputStream reads big-endian, so the bytes are reversed to get the little-endian
            // length the client sends.
            int length = Integer.reverseBytes(input.readInt());
            // The reply overwrites the request in the same buffer, which is safe because the
            // request has already been sent.
            input.readFully(data, 0, length);
            ByteBuffer reply = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
            // Status byte 0 means success, and a nonzero int that follows means a result value is
            // present.
            boolean done = reply.get() == 0;
            Object result = reply.getInt() == 0 ? null : formatter.Read(reply);
            // On a failure status the decoded result, or null, becomes the error message.
            if (!done)
                throw new IOException("the client's error: " + result);
            return result;
        }
        catch (IOException | RuntimeException ex)
        {
            throw new CommunicationException(socketInfo + ", " + command + ": " + ex.getMessage(), ex);
        }
    }
}
