// Stands in for the PC client of the unit: sends one request of the Ethernet protocol (README) to the router and
// prints the reply.
//   java -cp target/classes stubs/client/DSEthernetClient.java [-h host] [-p port] [-d controller,channel,device]
//        COMMAND [type:value ...]
// COMMAND is a Communication.Commands name (IDENTIFY_DEVICE) or id (ID); a field's type is int, long, short, byte,
// bool, str, hex (a byte array), ints, longs or bools (arrays, comma-separated) or obj:N (the next N fields as
// one object). Defaults: 127.0.0.1, CommunicationConstants.DEFAULT_RECEIVE_SOCKET_PORT, 0,0,0.
//   java -cp target/classes stubs/client/DSEthernetClient.java [-h host] [-d source] IMAGE target...
// images the whole source drive (-d) to the targets (controller,channel,device ids) in one forward pass with MD5,
// keeping the imaging map that the unit asks on the reverse sockets, and prints the map's end and the logs (the MD5).
import Common.Block;
import Common.CommonConstants;

import Communication.BinaryDataFormatter;
import Communication.Commands;
import Communication.CommunicationConstants;

import DalmeTix.Enums.IOMode;

import MeltaNix.Imaging.Settings;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HexFormat;
import java.util.Iterator;

public class DSEthernetClient
{
    private static final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
    private static String __Host = "127.0.0.1";
    private static int __Port = CommunicationConstants.DEFAULT_RECEIVE_SOCKET_PORT;

    public static void main(String[] args) throws Exception
    {
        byte[] device = new byte[3];
        int i = 0;
        for (; i + 1 < args.length && args[i].startsWith("-"); i += 2)
        {
            if (args[i].equals("-h"))
                __Host = args[i + 1];
            else if (args[i].equals("-p"))
                __Port = Integer.parseInt(args[i + 1]);
            else
            {
                String[] parts = args[i + 1].split(",");
                for (int j = 0; j < 3; ++j)
                    device[j] = (byte) Integer.parseInt(parts[j]);
            }
        }
        String command = args[i];
        if (command.equals("IMAGE"))
        {
            Image(device, Arrays.copyOfRange(args, i + 1, args.length));
            return;
        }
        try
        {
            command = (String) Commands.class.getField(command).get(null);
        }
        catch (NoSuchFieldException ex)
        {
            //an id, not a name
        }
        ArrayList<Object> fields = new ArrayList<>();
        for (Iterator<String> field = Arrays.asList(args).subList(i + 1, args.length).iterator(); field.hasNext();)
            fields.add(Field(field));
        ArrayList<Object> reply = Request(device, command, fields.toArray());
        System.out.println(reply.remove(0));
        System.out.println(Arrays.deepToString(reply.toArray()));
    }

    //The reply's status ("Done" or "Error") and its fields
    private static ArrayList<Object> Request(byte[] device, String command, Object... fields) throws IOException
    {
        ByteBuffer request = ByteBuffer.allocate(CommonConstants.MAX_DS_ETHERNET_DATA_BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        request.position(4);
        __Formatter.Write(request, command);
        request.put(device).putInt(fields.length);
        for (Object field : fields)
            __Formatter.Write(request, field);
        request.putInt(0, request.position() - 4);

        try (Socket socket = new Socket(__Host, __Port))
        {
            socket.getOutputStream().write(request.array(), 0, request.position());
            DataInputStream input = new DataInputStream(socket.getInputStream());
            ByteBuffer reply = ByteBuffer.wrap(input.readNBytes(Integer.reverseBytes(input.readInt()))).order(ByteOrder.LITTLE_ENDIAN);
            ArrayList<Object> result = new ArrayList<>();
            result.add(reply.get() == 0 ? "Done" : "Error");
            for (int count = reply.getInt(); count > 0; --count)
                result.add(__Formatter.Read(reply));
            return result;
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

    //The imaging map of the run: the sectors processed, those reported, the blocks that failed
    private static final class ImagingMap
    {
        private final long __Sectors;
        private final BitSet __Processed = new BitSet();
        private final BitSet __Reported = new BitSet();
        private final ArrayList<String> __Errors = new ArrayList<>();
        private boolean __Finished;

        ImagingMap(long sectors)
        {
            __Sectors = sectors;
        }

        synchronized Object Answer(String command, Object[] fields) throws InterruptedException
        {
            switch (command)
            {
                case Commands.IMAGING_FIND_NEXT_BLOCK:
                    Object[] cursor = (Object[]) fields[0];
                    return Next((Long) cursor[0], (Long) cursor[1], (Boolean) fields[1]);
                case Commands.IMAGING_BLOCK_PROCESSED:
                    Object[] block = (Object[]) fields[1];
                    int lba = (int) (long) (Long) block[0], end = lba + (int) (long) (Long) block[1];
                    if ((Integer) fields[0] == 0 || end - lba == 1)
                        __Processed.set(lba, end);
                    else
                        __Errors.add(lba + "+" + (end - lba));
                    __Reported.set(lba, end);
                    notifyAll();
                    return null;
                case Commands.IMAGING_IS_SECTOR_PROCESSED:
                    for (long deadline = System.currentTimeMillis() + 10000; !__Reported.get((int) (long) (Long) fields[0]) && System.currentTimeMillis() < deadline;)
                        wait(1000);
                    return __Reported.get((int) (long) (Long) fields[0]);
                case Commands.IMAGING_WRITE_ERROR:
                    __Errors.add("write " + Arrays.deepToString(fields));
                    return false;
                case Commands.IMAGING_FINISHED:
                    __Finished = true;
                    notifyAll();
                    return null;
                default:
                    return null;
            }
        }

        //The first unprocessed sectors from the cursor on, at most the cursor's count; in reverse the last ones up to
        //the cursor's end; {-1, 0} when none is left
        private Block Next(long lba, long count, boolean reverse)
        {
            if (!reverse)
            {
                int start = __Processed.nextClearBit((int) Math.max(lba, 0));
                int end = __Processed.nextSetBit(start) < 0 ? (int) __Sectors : __Processed.nextSetBit(start);
                return start >= __Sectors ? new Block(-1, 0) : new Block(start, Math.min(count, Math.min(end, __Sectors) - start));
            }
            int last = __Processed.previousClearBit((int) Math.min(lba + count, __Sectors) - 1);
            long start = Math.max(__Processed.previousSetBit(last) + 1, last - count + 1);
            return last < 0 ? new Block(-1, 0) : new Block(start, last - start + 1);
        }

        synchronized void AwaitFinished() throws InterruptedException
        {
            while (!__Finished)
                wait();
            System.out.println("Imaged " + __Processed.cardinality() + " of " + __Sectors + " sectors; blocks with errors: " + __Errors);
        }
    }

    //Answers the unit's requests on one reverse socket
    private static void Serve(Socket socket, ImagingMap map)
    {
        try (socket)
        {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            ByteBuffer reply = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
            while (true)
            {
                ByteBuffer request = ByteBuffer.wrap(input.readNBytes(Integer.reverseBytes(input.readInt()))).order(ByteOrder.LITTLE_ENDIAN);
                String command = (String) __Formatter.Read(request);
                request.position(request.position() + 3);
                Object[] fields = new Object[request.getInt()];
                for (int i = 0; i < fields.length; ++i)
                    fields[i] = __Formatter.Read(request);
                Object result = map.Answer(command, fields);
                reply.clear().position(4);
                reply.put((byte) 0).putInt(result == null ? 0 : 1);
                if (result != null)
                    __Formatter.Write(reply, result);
                reply.putInt(0, reply.position() - 4);
                socket.getOutputStream().write(reply.array(), 0, reply.position());
            }
        }
        catch (IOException | InterruptedException ex)
        {
            //the unit has gone
        }
    }

    private static Object New(String type) throws ReflectiveOperationException
    {
        Constructor<?> constructor = Class.forName(type).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void Set(Object object, String field, Object value) throws ReflectiveOperationException
    {
        java.lang.reflect.Field declared = object.getClass().getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(object, value);
    }

    private static void Image(byte[] source, String[] targets) throws Exception
    {
        byte[] identify = (byte[]) ((Object[]) Request(source, Commands.IDENTIFY_DEVICE, 0, 5000).get(1))[1];
        long sectors = ByteBuffer.wrap(identify).order(ByteOrder.LITTLE_ENDIAN).getLong(200);
        for (String target : targets)
        {
            String[] parts = target.split(",");
            if (parts.length == 3)
                Request(new byte[] { Byte.parseByte(parts[0]), Byte.parseByte(parts[1]), Byte.parseByte(parts[2]) }, Commands.IDENTIFY_DEVICE, 0, 5000);
        }

        ImagingMap map = new ImagingMap(sectors);
        for (int i = 0; i < 8; ++i)
        {
            Socket socket = new Socket(__Host, CommunicationConstants.DEFAULT_SERVER_CLIENT_PORT + i);
            new Thread(() -> Serve(socket, map)).start();
        }

        Settings settings = new Settings();
        Object pass = New("MeltaNix.Imaging.Pass");
        Set(pass, "__MaxBlockSize", 4096);
        Set(pass, "__Timeout", 5000);
        Set(pass, "__IoMode", IOMode.DMA);
        Object passes = Array.newInstance(pass.getClass(), 1);
        Array.set(passes, 0, pass);
        Set(settings, "__Passes", passes);
        Set(settings, "__ErrorActions", Array.newInstance(Class.forName("MeltaNix.Imaging.ConsecutiveErrorAction"), 0));
        Set(settings, "__SourceStringId", source[0] + "," + source[1] + "," + source[2]);
        Set(settings, "__TargetStringIdList", targets);
        Set(settings, "__EndLba", sectors - 1);
        Set(settings, "__HashEndLba", sectors - 1);
        Set(settings, "__HashTypeMask", 1);
        Set(settings, "__HashLinear", true);
        for (String command : new String[] { Commands.IMAGING_APPLY_SETTINGS_ON_SERVER, Commands.IMAGING_PREPARE, Commands.START_IMAGING })
        {
            ArrayList<Object> reply = command.equals(Commands.IMAGING_APPLY_SETTINGS_ON_SERVER) ? Request(source, command, settings) : Request(source, command);
            if (reply.get(0).equals("Error"))
                throw new IOException(command + ": " + reply);
        }
        map.AwaitFinished();
        System.out.println("Logs " + Arrays.deepToString((Object[]) Request(source, Commands.IMAGING_FLUSH_LOGS).get(1)));
        System.exit(0);
    }
}
