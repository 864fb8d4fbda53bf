package Communication.Tcp;

import Communication.IQuickCommandSerializer;

import java.io.IOException;
import java.net.Socket;

//A request socket: its own thread accepts the client and answers its requests
public class SocketInfoWithListener extends SocketInfo
{
    public interface Listener
    {
        //The work of one request: its command id, the controller, channel and device it names, and its fields;
        //the result is the reply's field (none when null)
        Object Process(String command, byte[] device, Object[] fields) throws Exception;
    }

    public SocketInfoWithListener(int port, Socket socket, IQuickCommandSerializer quickCommandSerializer)
    {
        super(port, socket, quickCommandSerializer);
    }

    //Answers each client in turn until the socket is finalized
    public void StartListener(TcpPacketGateway gateway, Listener listener)
    {
        new Thread(() ->
        {
            while (gateway.InitilizeSocket(this))
            {
                try
                {
                    while (true)
                        gateway.Answer(this, listener);
                }
                catch (IOException ex)
                {
                    TcpPacketGateway.ShutdownSocket(__Socket);
                    UnsetConnectedNow();
                }
            }
        }, toString()).start();
    }
}
