/*
 * Holds the state of one TCP endpoint: its port, client socket, optional server socket, streams,
 * header and data buffers, and the serializer that supplies the formatter. Callers fill the
 * streams, buffers and server socket through setters that reject null, then mark the link live
 * with SetConnectedNow. IsConnected needs both the socket's own status and that flag.
 * FinalizeSocket shuts the endpoint down and then Clear drops the socket and streams.
 */
package Communication.Tcp;

import Communication.BinaryDataFormatter;
import Communication.IQuickCommandSerializer;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketInfo
{
    protected final int __Port;
    protected final boolean __IsLargeSocket;
    protected ServerSocket __ServerSocket;
    protected Socket __Socket;
    protected InputStream __InputStream;
    protected OutputStream __OutputStream;
    protected byte[] __DataBuffer;
    protected byte[] __HeaderBuffer;
    protected final IQuickCommandSerializer __Serializer;
    /**
     * Volatile so that a flag set or cleared on one thread is seen by threads that call
     * IsConnected.
     */
    protected volatile boolean __IsConnectedNow;

    public SocketInfo(int port, Socket socket, boolean isLargeSocket, IQuickCommandSerializer quickCommandSerializer)
    {
        // After this check __Socket becomes null only through Clear, since SetSocket rejects null.
        if (socket == null) throw new IllegalArgumentException("socket");
        __Port = port;
        __Socket = socket;
        __IsConnectedNow = false;
        __IsLargeSocket = isLargeSocket;
        __Serializer = quickCommandSerializer;
    }

    public SocketInfo(int port, Socket socket, IQuickCommandSerializer quickCommandSerializer)
    {
        this(port, socket, false, quickCommandSerializer);
    }

    public void SetConnectedNow (){ __IsConnectedNow = true; }

    public void UnsetConnectedNow(){ __IsConnectedNow = false; }

    public byte[] HeaderBuffer(){ return __HeaderBuffer; }
    public void SetHeaderBuffer(byte[] headerBuffer) { __HeaderBuffer = Preconditions.checkNotNull(headerBuffer); }

    public byte[] DataBuffer() { return __DataBuffer; }
    public void SetDataBuffer(byte[] dataBuffer)
    {
        __DataBuffer = Preconditions.checkNotNull(dataBuffer);
    }

    public int Port() { return __Port; }

    public boolean IsLargeSocket() { return __IsLargeSocket; }

    public Socket Socket() { return __Socket; }
    public void SetSocket(Socket socket) { __Socket = Preconditions.checkNotNull(socket); }

    public InputStream InputStream() { return __InputStream; }
    public void SetInputStream(InputStream inputStream) { __InputStream = Preconditions.checkNotNull(inputStream); }

    public OutputStream OutputStream() { return __OutputStream; }
    public void SetOutputStream(OutputStream outputStream) { __OutputStream = Preconditions.checkNotNull(outputStream); }

    public BinaryDataFormatter GetFormatter(){ return __Serializer.Formatter(); }

    public IQuickCommandSerializer GetSerializer(){ return __Serializer; }

    public ServerSocket GetServerSocket() { return __ServerSocket; }
    public void SetServerSocket(ServerSocket serverSocket){ __ServerSocket = Preconditions.checkNotNull(serverSocket); }

    /**
     * Socket.isConnected stays true once a socket has connected, even after it is closed, so the
     * flag is what reports a dropped link; a connected socket whose flag was never set still gives
     * false.
     */
    public boolean IsConnected() { return __Socket != null && __Socket.isConnected() && __IsConnectedNow; }

    public void FinalizeSocket() throws IOException
    {
        // The socket is shut down while __Socket still refers to it, before Clear nulls it; if
        // this or the close below throws, Clear is skipped and the fields stay as they were.
        TcpPacketGateway.ShutdownSocket(__Socket);
        if (__ServerSocket != null)
            __ServerSocket.close();
        Clear();
    }

    /**
     * Port, buffers, serializer and server socket are kept, so IsConnected gives false until
     * SetSocket and SetConnectedNow are called again.
     */
    public void Clear()
    {
        __IsConnectedNow = false;
        __Socket = null;
        __InputStream = null;
        __OutputStream = null;
    }

    @Override
    public String toString()
    {
        return "[Socket] Port: " + __Port;
    }
}
