/*
 * Tests the TCP gateway with real client sockets. Request builds frames by hand: a 4-byte
 * little-endian length, the command string, a 3-byte device, a field count and the formatted
 * fields; replies come back as a length, a status byte, a count and fields. The other tests check
 * that ReverseSocketPool.Stop returns when nothing connected and still ends the socket tasks when
 * called from InitilizeSocket.
 */
package Communication.Tcp;

import static org.junit.jupiter.api.Assertions.*;

import Communication.BinaryDataFormatter;
import Communication.IQuickCommandSerializerFactory;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;

class TcpPacketGatewayTest {
    private static final IQuickCommandSerializerFactory FACTORY = () -> BinaryDataFormatter::new;
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();

    private Object[] Request(Socket socket, String command, Object... fields) throws Exception {
        // Passes the real number of fields as the count.
        return Request(socket, fields.length, command, fields);
    }

    //Sends a request naming device 1,2,3 and the field count given; returns the reply's status, then its fields
    private Object[] Request(Socket socket, int count, String command, Object... fields) throws Exception {
        // Position 4 leaves room for the length that putInt(0, …) fills in as the body size
        // without those 4 bytes: a 20-byte body gives 20.
        ByteBuffer request = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).position(4);
        __Formatter.Write(request, command);
        request.put(new byte[] {1, 2, 3}).putInt(count);
        for (Object field : fields)
            __Formatter.Write(request, field);
        request.putInt(0, request.position() - 4);
        socket.getOutputStream().write(request.array(), 0, request.position());
        DataInputStream input = new DataInputStream(socket.getInputStream());
        // readInt is big-endian, so reverseBytes gives the little-endian reply length.
        byte[] reply = new byte[Integer.reverseBytes(input.readInt())];
        input.readFully(reply);
        ByteBuffer buffer = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
        byte status = buffer.get();
        Object[] result = new Object[1 + buffer.getInt()];
        result[0] = status;
        for (int i = 1; i < result.length; ++i)
            result[i] = __Formatter.Read(buffer);
        return result;
    }

    @Test
    void requestSocketAnswersEachRequestAndEachClient() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, which is closed again so the SocketList can
        // listen on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SocketInfoWithListener socketInfo = new SocketList(port, 1, FACTORY).Get(0);
        TcpPacketGateway gateway = new TcpPacketGateway(new ReverseSocketPool(FACTORY));
        gateway.Bind(socketInfo);
        // The handler echoes command, device and fields, so each reply shows what the gateway
        // parsed; command X throws.
        socketInfo.StartListener(gateway, (command, device, fields) -> {
            if (command.equals("X"))
                throw new IllegalStateException("failed");
            return command + Arrays.toString(device) + Arrays.deepToString(fields);
        });
        try {
            try (Socket client = new Socket("127.0.0.1", port)) {
                assertArrayEquals(new Object[] {(byte) 0, "ID[1, 2, 3][5, 7, [9]]"},
                    Request(client, "ID", 5, 7L, new byte[] {9}));
                Object[] error = Request(client, "X");
                // A throwing handler gives status 1 and a field holding the exception text.
                assertEquals((byte) 1, error[0]);
                assertTrue(((String) error[1]).contains("failed"));
                client.setSoTimeout(10000);
                // A count of Integer.MAX_VALUE with a single field must get status 1, and the 10 s
                // read timeout fails the test if no reply comes; the next request on the same
                // socket must still work.
                assertEquals((byte) 1, Request(client, Integer.MAX_VALUE, "ID", 5)[0]);
                assertEquals((byte) 0, Request(client, "ID")[0]);
            }
            try (Socket client = new Socket("127.0.0.1", port)) {
                assertArrayEquals(new Object[] {(byte) 0, "2[1, 2, 3][]"}, Request(client, "2"));
            }
        } finally {
            socketInfo.FinalizeSocket();
        }
    }

    @Test
    void stopOfPoolThatNeverConnectedFinishes() {
        assertDoesNotThrow(() -> new ReverseSocketPool(FACTORY).Stop());
    }

    //A Stop after a socket took its client and before it waits for a reset ends its task all the same
    @Test
    void stopWhileSocketsTakeTheirClientsEndsTheirTasks() throws Exception {
        ReverseSocketPool pool = new ReverseSocketPool(FACTORY);
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        pool.Connect(new TcpPacketGateway(pool) {
            @Override
            public boolean InitilizeSocket(SocketInfo socketInfo) {
                pool.Stop();
                // Stop runs on the socket's own thread, which is recorded for the checks below.
                threads.add(Thread.currentThread());
                return true;
            }
        });
        // A thread still in pool code has a ReverseSocketPool frame in its stack.
        Predicate<Thread> inPool = thread -> Arrays.stream(thread.getStackTrace())
            .anyMatch(frame -> frame.getClassName().equals(ReverseSocketPool.class.getName()));
        // Waits up to 200 × 50 ms = 10 s for a recorded thread with none left in pool code; the
        // asserts then fail if either condition is unmet.
        for (int i = 0; i < 200 && (threads.isEmpty() || threads.stream().anyMatch(inPool)); ++i)
            Thread.sleep(50);
        assertFalse(threads.isEmpty());
        assertFalse(threads.stream().anyMatch(inPool));
    }
}
