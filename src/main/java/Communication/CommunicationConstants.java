/*
 * Holds fixed values shared by the communication code: default network port numbers, counts of
 * sockets and one-byte codes that tag the type of a data field. Every member is a static final
 * constant, so code reads it through the class without creating an instance, and its value cannot
 * change at run time.
 */
package Communication;

public final class CommunicationConstants {

    /**
     * Each of the port defaults below is a distinct number, so any of them can be bound together
     * on one host without clashing.
     */
    public final static int DEFAULT_GPIO_PORT = 4333;
    public final static int DEFAULT_RECEIVE_SOCKET_PORT = 4440;
    /**
     * This is a count of sockets, not a port number; LARGE_SOCKET_COUNT below is likewise a count.
     */
    public final static int DEFAULT_RECEIVE_SOCKET_COUNT = 8;
    public final static int DEFAULT_LARGE_PORT = 4555;
    public final static int LARGE_SOCKET_COUNT = 3;
    public final static int DEFAULT_RESERVE_PORT = 4666;
    public final static int DEFAULT_NOTIFY_PORT = 4777;
    public final static int DEFAULT_INFORMATION_PORT = 4888;
    public final static int DEFAULT_PING_PORT = 4999;
    public final static int DEFAULT_SERVER_CLIENT_PORT = 4650;

    /**
     * Each type tag has a distinct value between 0 and 21, so a single byte identifies exactly one
     * field type.
     */
    public final static byte DATAFIELD_TYPE_OBJECT = (byte)0;
    public final static byte DATAFIELD_TYPE_ARRAY = (byte)1;
    public final static byte DATAFIELD_TYPE_STRING = (byte)2;
    public final static byte DATAFIELD_TYPE_CHAR = (byte)3;
    public final static byte DATAFIELD_TYPE_INT32 = (byte)4;
    public final static byte DATAFIELD_TYPE_BYTE = (byte)5;
    public final static byte DATAFIELD_TYPE_SBYTE = (byte)6;
    public final static byte DATAFIELD_TYPE_INT16 = (byte)7;
    public final static byte DATAFIELD_TYPE_UINT16 = (byte)8;
    public final static byte DATAFIELD_TYPE_UINT32 = (byte)9;
    public final static byte DATAFIELD_TYPE_INT64 = (byte)10;
    public final static byte DATAFIELD_TYPE_UINT64 = (byte)11;
    public final static byte DATAFIELD_TYPE_BOOLEAN = (byte)13;
    public final static byte DATAFIELD_TYPE_DATETIME = (byte)14;
    public final static byte DATAFIELD_TYPE_DECIMAL = (byte)15;
    public final static byte DATAFIELD_TYPE_DOUBLE = (byte)16;
    public final static byte DATAFIELD_TYPE_GUID = (byte)17;
    public final static byte DATAFIELD_TYPE_SINGLE = (byte)18;
    public final static byte DATAFIELD_TYPE_TIMESPAN = (byte)19;
    public final static byte DATAFIELD_TYPE_ENUM = (byte)20;
    public final static byte DATAFIELD_TYPE_ENUM_FLAGS = (byte)21;
}
