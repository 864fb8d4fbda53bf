/*
 * Keeps a fixed pool of eight reverse sockets on consecutive ports plus a separate array of large
 * sockets, and runs one connect loop per socket on its own thread. Callers borrow a pooled socket
 * with Allocate, which blocks while all are taken, and hand it back with Free; large sockets are
 * fetched by index and never allocated. Connect starts the loops. Each loop initialises its socket
 * through the gateway, then sleeps on a reset monitor until Reset, ShutdownSockets or Stop wakes
 * it to reconnect or exit.
 */
package Communication.Tcp;

import Common.TalvodorLogger;

import Communication.CommunicationConstants;
import Communication.IQuickCommandSerializerFactory;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import common.NamedThreadFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReverseSocketPool
{
    private final ExecutorService __TaskPool;
    /**
     * TRUE means free to allocate and FALSE means lent out; the keys are fixed at construction.
     */
    private final HashMap<SocketInfo, Boolean> __ReverseSocketMap;
    private final SocketInfo[] __LargeSockets = new SocketInfo[CommunicationConstants.LARGE_SOCKET_COUNT];
    private final Object __Locker = new Object();
    private final Object __ResetMonitor = new Object();
    private volatile boolean __Stopped = false;

    public ReverseSocketPool(IQuickCommandSerializerFactory quickCommandSerializerFactory)
    {
        __ReverseSocketMap = new HashMap<SocketInfo, Boolean>(8);
        for (int i = 0; i < 8; ++i)
        {
            SocketInfo socketInfo = new SocketInfo(CommunicationConstants.DEFAULT_SERVER_CLIENT_PORT + i, new Socket(), quickCommandSerializerFactory.Create());
            __ReverseSocketMap.put(socketInfo, Boolean.TRUE);
        }
        for (int i = 0; i < __LargeSockets.length; ++i)
            __LargeSockets[i] = new SocketInfo(CommunicationConstants.DEFAULT_LARGE_PORT + i, new Socket(), true, quickCommandSerializerFactory.Create());
        // One thread per socket, so every connect loop can block in wait at the same time without
        // starving the others.
        __TaskPool = Executors.newFixedThreadPool(__ReverseSocketMap.size() + __LargeSockets.length,
            new NamedThreadFactory("Reverse socket connection", Executors.defaultThreadFactory()));
    }

    public void ForEach(Function<SocketInfo, Void> function)
    {
        for (SocketInfo socketInfo : __ReverseSocketMap.keySet())
            function.apply(socketInfo);
        for (SocketInfo largeSocket : __LargeSockets)
            function.apply(largeSocket);
    }

    private void ParallelForEach(Function<SocketInfo, Boolean> function)
    {
        for (SocketInfo socketInfo : __ReverseSocketMap.keySet())
            __TaskPool.submit(() -> function.apply(socketInfo));
        for (SocketInfo largeSocket : __LargeSockets)
	        __TaskPool.submit(() -> function.apply(largeSocket));
    }

    public boolean Contains(SocketInfo socketInfo) { return __ReverseSocketMap.containsKey(socketInfo); }
    public void Stop()
    {
        // The flag is set before Reset's notify, so a loop woken by it sees Stopped and exits
        // instead of reconnecting.
        __Stopped = true;
        ForEach(socketInfo ->
        {
            try { socketInfo.FinalizeSocket(); } catch (IOException ex) { TalvodorLogger.Write(ex); }
            return null;
        });
        Reset();
    }

    public void Reset()
    {
        synchronized (__ResetMonitor) { __ResetMonitor.notifyAll(); }
    }

    /**
     * Under __Locker, finds a free entry and marks it taken before returning it. When none is free
     * it waits on __Locker, which releases the lock so Free can run, and scans again after each
     * wakeup. An interrupt while waiting propagates to the caller.
     */
    public SocketInfo Allocate() throws InterruptedException
    {
        synchronized (__Locker)
        {
            while (true)
            {
                for (Map.Entry<SocketInfo, Boolean> entry : __ReverseSocketMap.entrySet())
                {
                    if (entry.getValue())
                    {
                        // Replacing the value of an existing key is not a structural change, and
                        // the method returns right after it.
                        __ReverseSocketMap.put(entry.getKey(), Boolean.FALSE);
                        return entry.getKey();
                    }
                }
                __Locker.wait();
            }
        }
    }

    public void Free(SocketInfo reverseSocket)
    {
        synchronized (__Locker)
        {
            // Sockets outside the pool, such as the large ones, are ignored, so freeing them
            // neither marks nor wakes anything.
            if (__ReverseSocketMap.containsKey(reverseSocket))
            {
                __ReverseSocketMap.put(reverseSocket, Boolean.TRUE);
                // One socket became free, so waking a single waiter is enough.
                __Locker.notify();
            }
        }
}

    /**
     * Only the pooled sockets are checked; the large sockets are not consulted.
     */
    public boolean IsConnected(){
        for (SocketInfo socketInfo : __ReverseSocketMap.keySet()){
            if (!socketInfo.IsConnected())
                return false;
        }
        return true;
    }

    /**
     * Each task returns FALSE when the gateway fails to initialise its socket. Otherwise it waits
     * for a reset signal and initialises again, until Stop sets the flag.
     */
    void Connect(TcpPacketGateway gateway)
    {
        this.__Stopped = false;

        ParallelForEach(socketInfo ->
        {
            while (!__Stopped)
            {
                if (!gateway.InitilizeSocket(socketInfo))
                    return Boolean.FALSE;
                try
                {
                    // Checking the flag while holding the monitor closes the gap with Stop: either
                    // the loop sees Stopped here, or it is already waiting when Stop's notifyAll
                    // arrives. An interrupt is logged and the loop runs again.
                    synchronized (__ResetMonitor) { if (!__Stopped) __ResetMonitor.wait(); }
                }
                catch (InterruptedException ex) { TalvodorLogger.WriteError(ex); }
            }
            return Boolean.TRUE;
        });
    }

    void ShutdownSockets()
    {
        ForEach(socketInfo ->
        {
            Preconditions.checkNotNull(socketInfo);
            TcpPacketGateway.ShutdownSocket(socketInfo.Socket());
            socketInfo.Clear();
            return null;
        });
        // Wakes every connect loop so it reinitialises the socket just shut down and cleared.
        synchronized (__ResetMonitor) { __ResetMonitor.notifyAll(); }
    }

    /**
     * index must be in 0..LARGE_SOCKET_COUNT-1, otherwise ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public SocketInfo GetLarge(int index){ return __LargeSockets[index]; }
}
