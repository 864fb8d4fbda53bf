/*
 * Builds a fixed set of endpoints on consecutive ports, each with a new unconnected Socket and its
 * own serializer from the factory. The set is reported as connected only when every endpoint is,
 * and ForEach visits them in port order.
 */
package Communication.Tcp;

import Communication.IQuickCommandSerializerFactory;

import java.net.Socket;
import java.util.ArrayList;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;

public class SocketList
{
    private final ArrayList<SocketInfoWithListener> __Sockets;

    public SocketList(int defaultPort, int socketCount, IQuickCommandSerializerFactory quickCommandSerializerFactory)
    {
        __Sockets = new ArrayList<SocketInfoWithListener>(socketCount);
        // For example, defaultPort 5000 and socketCount 3 give ports 5000, 5001 and 5002 at
        // indexes 0 to 2.
        for (int i = 0; i < socketCount; ++i)
            __Sockets.add(new SocketInfoWithListener(defaultPort + i, new Socket(), quickCommandSerializerFactory.Create()));
    }

    public SocketInfoWithListener Get(int index) { return __Sockets.get(index); }

    public boolean IsConnected()
    {
        for (SocketInfoWithListener socketInfo : __Sockets)
        {
            if (!socketInfo.IsConnected()) return false;
        }
        // An empty list, from socketCount 0, counts as connected.
        return true;
    }

    public void ForEach(Function<SocketInfoWithListener, @Nullable Void> function)
    {
        if (function == null) throw new IllegalArgumentException("function");
        for (SocketInfoWithListener socketInfo : __Sockets)
            function.apply(socketInfo);
    }
}
