/*
 * Serves request sockets. InitilizeSocket binds the port lazily, accepts one client and sets up
 * the socket's streams and reusable buffers. Answer then reads a packet, a 4-byte little-endian
 * length and a body, decodes it with the socket's formatter and runs the listener. It writes the
 * reply into the same data buffer. A request body is a command string field, three device bytes, a
 * field count and that many tagged fields. A reply body is a status byte, a count of 0 or 1 and
 * the optional field.
 */
package Communication.Tcp;

import Common.CommonConstants;
import Common.TalvodorLogger;

import Communication.BinaryDataFormatter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//Carries the packets of the Ethernet protocol (README) over the sockets: the unit listens on each socket's port
public class TcpPacketGateway
{
    private static final byte REPLY_DONE = 0;
    private static final byte REPLY_ERROR = 1;
    /**
     * The length header counts only the body, not itself.
     */
    private static final int HEADER_SIZE = 4;

    private final ReverseSocketPool __ReverseSockets;

    public TcpPacketGateway(ReverseSocketPool reverseSockets)
    {
        __ReverseSockets = reverseSockets;
    }

    public void Bind(SocketInfo socketInfo) throws TcpCommunicationException
    {
        try
        {
            // An IOException here, such as the port being in use, is rethrown with the socket's
            // name.
            socketInfo.SetServerSocket(new ServerSocket(socketInfo.Port()));
        }
        catch (IOException ex)
        {
            throw new TcpCommunicationException(socketInfo + " is not bound: " + ex.getMessage(), ex);
        }
    }

    //Waits for the client on the socket's port; false when the port can't be bound or is closed
    public boolean InitilizeSocket(SocketInfo socketInfo)
    {
        try
        {
            // The server socket is bound once and kept, so later reconnects only accept again.
            if (socketInfo.GetServerSocket() == null)
                Bind(socketInfo);
            Socket socket = socketInfo.GetServerSocket().accept();
            // Disables Nagle's delay so that small replies are sent at once.
            socket.setTcpNoDelay(true);
            socketInfo.SetSocket(socket);
            socketInfo.SetInputStream(socket.getInputStream());
            socketInfo.SetOutputStream(socket.getOutputStream());
            // The buffers are allocated on the first connection only and reused after reconnects.
            if (socketInfo.DataBuffer() == null)
            {
                socketInfo.SetHeaderBuffer(new byte[HEADER_SIZE]);
                socketInfo.SetDataBuffer(new byte[CommonConstants.MAX_DS_ETHERNET_DATA_BUFFER_SIZE]);
            }
            socketInfo.SetConnectedNow();
            return true;
        }
        catch (IOException | TcpCommunicationException ex)
        {
            TalvodorLogger.Write(socketInfo + ": " + ex.getMessage());
            // False ends the accept loop of the socket's listener thread.
            return false;
        }
    }

    public static void ShutdownSocket(Socket socket)
    {
        if (socket == null)
            return;
        try
        {
            socket.close();
        }
        catch (IOException ex)
        {
            TalvodorLogger.Write(ex);
        }
    }

    //The reverse and large sockets wait for their clients in the background
    public void Connect()
    {
        __ReverseSockets.Connect(this);
    }

    //Reads one request, has the listener do its work and writes the reply: its result, or the error it ended with
    void Answer(SocketInfo socketInfo, SocketInfoWithListener.Listener listener) throws IOException
    {
        // The one data buffer holds the request and then the reply; the request is fully decoded
        // before any reply byte overwrites it.
        byte[] data = socketInfo.DataBuffer();
        Read(socketInfo.InputStream(), socketInfo.HeaderBuffer(), HEADER_SIZE);
        int length = ByteBuffer.wrap(socketInfo.HeaderBuffer()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // A bad length becomes an IOException, which makes the listener close the connection.
        if (length < 0 || length > data.length)
            throw new IOException(socketInfo + ": a packet of " + length + " bytes");
        Read(socketInfo.InputStream(), data, length);

        BinaryDataFormatter formatter = socketInfo.GetFormatter();
        ByteBuffer request = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer reply = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Leaves room for the length header, which is filled in last.
        reply.position(HEADER_SIZE);
        try
        {
            String command = (String) formatter.Read(request);
            byte[] device = new byte[3];
            request.get(device);
            // ReadCount refuses a count larger than the bytes left in the request.
            Object[] fields = new Object[BinaryDataFormatter.ReadCount(request)];
            for (int i = 0; i < fields.length; ++i)
                fields[i] = formatter.Read(request);
            Object result = listener.Process(command, device, fields);
            // The status byte, then 1 if a result field follows, else 0.
            reply.put(REPLY_DONE).putInt(result == null ? 0 : 1);
            if (result != null)
                formatter.Write(reply, result);
        }
        catch (Exception ex)
        {
            TalvodorLogger.Write(socketInfo.toString(), ex);
            // Rewinds to drop any partial reply, then sends ERROR with the exception's text as a
            // single string field.
            reply.position(HEADER_SIZE);
            reply.put(REPLY_ERROR).putInt(1);
            formatter.Write(reply, ex.toString());
        }
        // The body length, put at absolute index 0: a DONE reply with no result has a 5-byte body,
        // so 9 bytes are sent.
        reply.putInt(0, reply.position() - HEADER_SIZE);
        socketInfo.OutputStream().write(data, 0, reply.position());
        socketInfo.OutputStream().flush();
    }

    private static void Read(InputStream stream, byte[] buffer, int length) throws IOException
    {
        // readNBytes blocks until the length is read or the stream ends; a short read means the
        // peer closed the connection.
        if (stream.readNBytes(buffer, 0, length) < length)
            throw new EOFException();
    }
}
