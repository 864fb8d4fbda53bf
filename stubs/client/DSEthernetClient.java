// Stands in for the PC client of the unit: sends one request of the Ethernet protocol (README) to the router and
// prints the reply.
//   java -cp target/classes stubs/client/DSEthernetClient.java [-h host] [-p port] [-d controller,channel,device]
//        COMMAND [type:value ...]
// COMMAND is a Communication.Commands name (IDENTIFY_DEVICE) or id (ID); a field's type is int, long, short, byte,
// bool, str, hex (a byte array), ints, longs or bools (arrays, comma-separated) or obj:N (the next N fields as
// one object). Defaults: 127.0.0.1, CommunicationConstants.DEFAULT_RECEIVE_SOCKET_PORT, 0,0,0.
import Common.CommonConstants;

import Communication.BinaryDataFormatter;
import Communication.Commands;
import Communication.CommunicationConstants;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;

public class DSEthernetClient
{
    public static void main(String[] args) throws Exception
    {
        String host = "127.0.0.1";
        int port = CommunicationConstants.DEFAULT_RECEIVE_SOCKET_PORT;
        byte[] device = new byte[3];
        int i = 0;
        for (; i + 1 < args.length && args[i].startsWith("-"); i += 2)
        {
            if (args[i].equals("-h"))
                host = args[i + 1];
            else if (args[i].equals("-p"))
                port = Integer.parseInt(args[i + 1]);
            else
            {
                String[] parts = args[i + 1].split(",");
                for (int j = 0; j < 3; ++j)
                    device[j] = (byte) Integer.parseInt(parts[j]);
            }
        }
        String command = args[i];
        try
        {
            command = (String) Commands.class.getField(command).get(null);
        }
        catch (NoSuchFieldException ex)
        {
            //an id, not a name
        }

        BinaryDataFormatter formatter = new BinaryDataFormatter();
        ByteBuffer request = ByteBuffer.allocate(CommonConstants.MAX_DS_ETHERNET_DATA_BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        request.position(4);
        formatter.Write(request, command);
        ArrayList<Object> fields = new ArrayList<>();
        for (Iterator<String> field = Arrays.asList(args).subList(i + 1, args.length).iterator(); field.hasNext();)
            fields.add(Field(field));
        request.put(device).putInt(fields.size());
        for (Object field : fields)
            formatter.Write(request, field);
        request.putInt(0, request.position() - 4);

        try (Socket socket = new Socket(host, port))
        {
            socket.getOutputStream().write(request.array(), 0, request.position());
            DataInputStream input = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[4];
            input.readFully(header);
            byte[] data = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
            input.readFully(data);
            ByteBuffer reply = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            System.out.println(reply.get() == 0 ? "Done" : "Error");
            fields.clear();
            for (int count = reply.getInt(); count > 0; --count)
                fields.add(formatter.Read(reply));
            System.out.println(Arrays.deepToString(fields.toArray()));
        }
    }

    private static Object Field(Iterator<String> fields)
    {
        String field = fields.next();
        String value = field.substring(field.indexOf(':') + 1);
        String[] values = value.split(",");
        switch (field.substring(0, field.indexOf(':')))
        {
            case "int": return Integer.decode(value);
            case "long": return Long.decode(value);
            case "short": return Short.decode(value);
            case "byte": return (byte) Integer.decode(value).intValue();
            case "bool": return Boolean.parseBoolean(value);
            case "str": return value;
            case "hex": return HexFormat.of().parseHex(value);
            case "ints": return Arrays.stream(values).mapToInt(Integer::decode).toArray();
            case "longs": return Arrays.stream(values).mapToLong(Long::decode).toArray();
            case "bools":
                boolean[] bools = new boolean[values.length];
                for (int i = 0; i < values.length; ++i)
                    bools[i] = Boolean.parseBoolean(values[i]);
                return bools;
            case "obj":
                Object[] object = new Object[Integer.parseInt(value)];
                for (int i = 0; i < object.length; ++i)
                    object[i] = Field(fields);
                return object;
            default: throw new IllegalArgumentException("Unknown field type: " + field);
        }
    }
}
