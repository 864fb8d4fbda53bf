/*
 * Encodes values as tagged fields in a ByteBuffer and decodes them again. Write picks a tag with
 * TagOf, puts the tag byte and lets WriteValue encode the value, recursing through WriteArray and
 * WriteObject for arrays, collections and objects. Read returns a plain form: boxed numbers,
 * primitive or Object arrays, and Object[] holding an object's fields. ToObject and ToFieldValue
 * rebuild typed instances from that plain form by reflection, so the writer and the reader must
 * agree on field order and enum ordinals. Write and Read both switch the caller's buffer to
 * little-endian and leave it that way.
 */
package Communication;

import static Communication.CommunicationConstants.*;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

//The fields of the Ethernet protocol: a DATAFIELD_TYPE_* tag byte, then the value, little-endian (README)
public class BinaryDataFormatter {
    /**
     * Boxed and primitive classes share a tag, so an Integer value and an int[] component type
     * both find INT32. Lookup is by exact class, so a subclass of a listed class falls to OBJECT.
     * The unsigned and SBYTE tags are absent, so Write never emits them; only Read handles them.
     */
    private static final Map<Class<?>, Byte> __Tags = Map.ofEntries(
            Map.entry(Integer.class, DATAFIELD_TYPE_INT32), Map.entry(int.class, DATAFIELD_TYPE_INT32),
            Map.entry(Byte.class, DATAFIELD_TYPE_BYTE), Map.entry(byte.class, DATAFIELD_TYPE_BYTE),
            Map.entry(Short.class, DATAFIELD_TYPE_INT16), Map.entry(short.class, DATAFIELD_TYPE_INT16),
            Map.entry(Long.class, DATAFIELD_TYPE_INT64), Map.entry(long.class, DATAFIELD_TYPE_INT64),
            Map.entry(Boolean.class, DATAFIELD_TYPE_BOOLEAN), Map.entry(boolean.class, DATAFIELD_TYPE_BOOLEAN),
            Map.entry(Character.class, DATAFIELD_TYPE_CHAR), Map.entry(char.class, DATAFIELD_TYPE_CHAR),
            Map.entry(Float.class, DATAFIELD_TYPE_SINGLE), Map.entry(float.class, DATAFIELD_TYPE_SINGLE),
            Map.entry(Double.class, DATAFIELD_TYPE_DOUBLE), Map.entry(double.class, DATAFIELD_TYPE_DOUBLE),
            Map.entry(String.class, DATAFIELD_TYPE_STRING), Map.entry(BigDecimal.class, DATAFIELD_TYPE_DECIMAL),
            Map.entry(Date.class, DATAFIELD_TYPE_DATETIME), Map.entry(UUID.class, DATAFIELD_TYPE_GUID),
            Map.entry(Duration.class, DATAFIELD_TYPE_TIMESPAN));

    //Element types of the arrays read back as primitive arrays
    private static final Map<Byte, Class<?>> __ElementTypes = Map.ofEntries(
            Map.entry(DATAFIELD_TYPE_INT32, int.class), Map.entry(DATAFIELD_TYPE_UINT32, long.class),
            Map.entry(DATAFIELD_TYPE_BYTE, byte.class), Map.entry(DATAFIELD_TYPE_SBYTE, byte.class),
            Map.entry(DATAFIELD_TYPE_INT16, short.class), Map.entry(DATAFIELD_TYPE_UINT16, int.class),
            Map.entry(DATAFIELD_TYPE_INT64, long.class), Map.entry(DATAFIELD_TYPE_UINT64, long.class),
            Map.entry(DATAFIELD_TYPE_BOOLEAN, boolean.class), Map.entry(DATAFIELD_TYPE_CHAR, char.class),
            Map.entry(DATAFIELD_TYPE_SINGLE, float.class), Map.entry(DATAFIELD_TYPE_DOUBLE, double.class));

    /**
     * Heap buffer of exactly size bytes at offset 0, so array() returns just the encoded bytes.
     */
    private static ByteBuffer Allocate(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    //The bare little-endian bytes of a number, without a tag
    public byte[] Serialize(long value) {
        // Example: Serialize(1L) gives 01 00 00 00 00 00 00 00.
        return Allocate(Long.BYTES).putLong(value).array();
    }

    /**
     * Example: 0x01020304 gives 04 03 02 01.
     */
    public byte[] Serialize(int value) {
        return Allocate(Integer.BYTES).putInt(value).array();
    }

    public byte[] Serialize(short value) {
        return Allocate(Short.BYTES).putShort(value).array();
    }

    /**
     * Null is checked first so that getClass is never called on it.
     */
    private static byte TagOf(Object value) {
        if (value == null) {
            return DATAFIELD_TYPE_OBJECT;
        }
        // instanceof also catches constants with their own bodies, whose getClass is an anonymous
        // subclass that no map lookup would find.
        if (value instanceof Enum) {
            return DATAFIELD_TYPE_ENUM;
        }
        // Must come before the Collection test, because an EnumSet is a Collection and would
        // otherwise be written as an array.
        if (value instanceof EnumSet) {
            return DATAFIELD_TYPE_ENUM_FLAGS;
        }
        if (value.getClass().isArray() || value instanceof Collection) {
            return DATAFIELD_TYPE_ARRAY;
        }
        // Any other class, such as a Map, is written as OBJECT, field by field.
        return __Tags.getOrDefault(value.getClass(), DATAFIELD_TYPE_OBJECT);
    }

    /**
     * The buffer needs room for the whole field; a relative put past the limit throws
     * BufferOverflowException and leaves a partial field behind.
     */
    public void Write(ByteBuffer buffer, Object value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte tag = TagOf(value);
        buffer.put(tag);
        WriteValue(buffer, tag, value);
    }

    /**
     * Each cast matches its tag because the tag comes from TagOf, or from a primitive array's
     * component type.
     */
    private void WriteValue(ByteBuffer buffer, byte tag, Object value) {
        switch (tag) {
            case DATAFIELD_TYPE_OBJECT:
                WriteObject(buffer, value);
                break;
            case DATAFIELD_TYPE_ARRAY:
                // A collection becomes Object[], so WriteArray tags each element on its own.
                WriteArray(buffer, (value instanceof Collection) ? ((Collection<?>) value).toArray() : value);
                break;
            case DATAFIELD_TYPE_STRING:
            case DATAFIELD_TYPE_DECIMAL:
                // The length is the UTF-8 byte count, not the char count: "ab" is written as 02 00
                // 00 00 61 62.
                byte[] text = value.toString().getBytes(StandardCharsets.UTF_8);
                buffer.putInt(text.length).put(text);
                break;
            case DATAFIELD_TYPE_CHAR:
                buffer.putChar((Character) value);
                break;
            case DATAFIELD_TYPE_INT32:
                buffer.putInt((Integer) value);
                break;
            case DATAFIELD_TYPE_BYTE:
                buffer.put((Byte) value);
                break;
            case DATAFIELD_TYPE_INT16:
                buffer.putShort((Short) value);
                break;
            case DATAFIELD_TYPE_INT64:
                buffer.putLong((Long) value);
                break;
            case DATAFIELD_TYPE_BOOLEAN:
                // One byte, 1 or 0; Read takes any nonzero byte as true.
                buffer.put((byte) ((Boolean) value ? 1 : 0));
                break;
            case DATAFIELD_TYPE_DATETIME:
                // Milliseconds since the epoch, as getTime gives them.
                buffer.putLong(((Date) value).getTime());
                break;
            case DATAFIELD_TYPE_DOUBLE:
                buffer.putDouble((Double) value);
                break;
            case DATAFIELD_TYPE_GUID:
                UUID guid = (UUID) value;
                // The first three groups are little-endian and the last eight bytes stay in order:
                // 00112233-4455-6677-8899-aabbccddeeff is written as 33 22 11 00 55 44 77 66 88 99
                // aa bb cc dd ee ff. The order is switched back afterwards so that later puts stay
                // little-endian.
                buffer.putInt((int) (guid.getMostSignificantBits() >>> 32))
                        .putShort((short) (guid.getMostSignificantBits() >>> 16))
                        .putShort((short) guid.getMostSignificantBits())
                        .order(ByteOrder.BIG_ENDIAN).putLong(guid.getLeastSignificantBits())
                        .order(ByteOrder.LITTLE_ENDIAN);
                break;
            case DATAFIELD_TYPE_SINGLE:
                buffer.putFloat((Float) value);
                break;
            case DATAFIELD_TYPE_TIMESPAN:
                // Total nanoseconds; toNanos throws ArithmeticException when the duration does not
                // fit in a long.
                buffer.putLong(((Duration) value).toNanos());
                break;
            case DATAFIELD_TYPE_ENUM:
                // Stored by ordinal, so reordering an enum's constants changes what stored values
                // decode to.
                buffer.putInt(((Enum<?>) value).ordinal());
                break;
            // Reached only for ENUM_FLAGS: each constant sets the bit of its ordinal, so ordinals
            // 0 and 2 give 5.
            default:
                long flags = 0;
                for (Enum<?> flag : (EnumSet<?>) value) {
                    flags |= 1L << flag.ordinal();
                }
                buffer.putLong(flags);
        }
    }

    //Primitive arrays carry one element tag; other arrays and collections carry whole fields (element tag OBJECT)
    private void WriteArray(ByteBuffer buffer, Object array) {
        Class<?> elementType = array.getClass().getComponentType();
        // Every primitive type is in __Tags, so get never returns null here; a collection's
        // Object[] gets OBJECT.
        byte elementTag = elementType.isPrimitive() ? __Tags.get(elementType) : DATAFIELD_TYPE_OBJECT;
        int length = Array.getLength(array);
        // Header: the element tag byte, then the element count.
        buffer.put(elementTag).putInt(length);
        // A byte array goes out in one bulk put, which matches ReadArray's bulk read for BYTE.
        if (array instanceof byte[]) {
            buffer.put((byte[]) array);
            return;
        }
        for (int i = 0; i < length; i++) {
            // OBJECT elements carry their own tags, so they may mix types and hold nulls;
            // primitive elements are written bare.
            if (elementTag == DATAFIELD_TYPE_OBJECT) {
                Write(buffer, Array.get(array, i));
            } else {
                WriteValue(buffer, elementTag, Array.get(array, i));
            }
        }
    }

    //An object is its count of instance fields (-1 for null), then the fields, superclass's first
    private void WriteObject(ByteBuffer buffer, Object value) {
        // A null object is written as the OBJECT tag followed by -1, five bytes in all.
        if (value == null) {
            buffer.putInt(-1);
            return;
        }
        // The field order, superclass first, is the order that ToObject later relies on.
        ArrayList<Field> fields = InstanceFields(value.getClass());
        buffer.putInt(fields.size());
        try {
            for (Field field : fields) {
                Write(buffer, field.get(value));
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked, with the class name, so that Write needs no throws clause.
            throw new IllegalArgumentException(value.getClass().getName(), e);
        }
    }

    /**
     * Walks from the class up to Object, skipping static, transient and synthetic fields. Each
     * class's fields go in front, so with A{x} and B extends A{y}, B gives [x, y]. Within one
     * class the order is as getDeclaredFields returns it.
     */
    private static ArrayList<Field> InstanceFields(Class<?> objectType) {
        ArrayList<Field> fields = new ArrayList<>();
        for (Class<?> type = objectType; type != Object.class; type = type.getSuperclass()) {
            ArrayList<Field> declared = new ArrayList<>();
            for (Field field : type.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
                    // Lets private fields be read and set; this throws InaccessibleObjectException
                    // for classes in modules that are not opened.
                    field.setAccessible(true);
                    declared.add(field);
                }
            }
            fields.addAll(0, declared);
        }
        return fields;
    }

    //A value as Read gives it, as an instance of the type: an object from its fields (by the constructor that takes
    //them in their order, else the no-argument one and the fields set), arrays element by element, enums by ordinal
    @SuppressWarnings("unchecked")
    public static <T> T ToObject(Object value, Class<T> type) throws ReflectiveOperationException {
        // For a primitive target the boxed value comes back unchanged, which T, as the boxed
        // class, accepts.
        if (value == null || type.isPrimitive() || type.isInstance(value)) {
            return (T) value;
        }
        if (type.isEnum()) {
            // The value must be an Integer ordinal; one out of range throws
            // ArrayIndexOutOfBoundsException.
            return type.getEnumConstants()[(Integer) value];
        }
        // From here the value must be Object[]: an int[] read back for an Integer[] target fails
        // this cast with ClassCastException.
        Object[] values = (Object[]) value;
        if (type.isArray()) {
            Object array = Array.newInstance(type.getComponentType(), values.length);
            for (int i = 0; i < values.length; i++) {
                Array.set(array, i, ToObject(values[i], type.getComponentType()));
            }
            return (T) array;
        }
        // Values are matched to fields by position; too few values throw
        // ArrayIndexOutOfBoundsException, and extra ones are ignored.
        ArrayList<Field> fields = InstanceFields(type);
        Object[] arguments = new Object[fields.size()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = ToFieldValue(values[i], fields.get(i));
        }
        try {
            // Takes the constructor whose parameter types are exactly the field types in field
            // order, such as a record's canonical one. This is tried first because a record's
            // final fields cannot be set by reflection.
            Constructor<T> constructor = type.getDeclaredConstructor(fields.stream().map(Field::getType).toArray(Class[]::new));
            constructor.setAccessible(true);
            return constructor.newInstance(arguments);
        } catch (NoSuchMethodException e) {
            // Fallback: the no-argument constructor, then each field set; NoSuchMethodException
            // propagates when that constructor is missing too.
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (int i = 0; i < arguments.length; i++) {
                fields.get(i).set(object, arguments[i]);
            }
            return object;
        }
    }

    //A field's value as ToObject gives it, but enum flags (their bit mask) and collections (their elements) are made
    //of the element type that the field declares
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object ToFieldValue(Object value, Field field) throws ReflectiveOperationException {
        Class<?> type = field.getType();
        // Null values and fields that are not collections go through ToObject with the field's
        // declared type.
        if (value == null || !Collection.class.isAssignableFrom(type)) {
            return ToObject(value, type);
        }
        // The element type is the first type argument; for a raw type, a wildcard or a type
        // variable it becomes Object, and items come back as read.
        Type element = (field.getGenericType() instanceof ParameterizedType)
                ? ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] : Object.class;
        Class<?> elementType = (element instanceof Class) ? (Class<?>) element : Object.class;
        if (EnumSet.class.isAssignableFrom(type)) {
            EnumSet flags = EnumSet.noneOf((Class) elementType);
            for (Object flag : elementType.getEnumConstants()) {
                // The value is the Long mask: mask 5 over constants A, B, C gives {A, C}.
                if (((Long) value & 1L << ((Enum<?>) flag).ordinal()) != 0) {
                    flags.add(flag);
                }
            }
            return flags;
        }
        // Uses the first listed class the declared type accepts: List and Collection give
        // ArrayList, Set and HashSet give LinkedHashSet, Queue gives LinkedList, SortedSet gives
        // TreeSet. Any other declared type is instantiated itself.
        Class<?> made = Stream.<Class<?>>of(ArrayList.class, LinkedHashSet.class, LinkedList.class, TreeSet.class)
                .filter(type::isAssignableFrom).findFirst().orElse(type);
        Collection<Object> collection = (Collection<Object>) made.getDeclaredConstructor().newInstance();
        // Collections were written as Object[] with OBJECT elements, so they are read back as
        // Object[].
        for (Object item : (Object[]) value) {
            collection.add(ToObject(item, elementType));
        }
        return collection;
    }

    //Numbers, strings and the like come back boxed, arrays as arrays, objects as Object[] of their fields,
    //enums as their ordinal (Integer) and enum flags as their bit mask (Long)
    public Object Read(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return ReadValue(buffer, buffer.get());
    }

    private Object ReadValue(ByteBuffer buffer, byte tag) {
        switch (tag) {
            case DATAFIELD_TYPE_OBJECT:
                // A negative count is the null written by WriteObject.
                int count = ReadCount(buffer);
                if (count < 0) {
                    return null;
                }
                Object[] fields = new Object[count];
                for (int i = 0; i < count; i++) {
                    fields[i] = Read(buffer);
                }
                return fields;
            case DATAFIELD_TYPE_ARRAY:
                return ReadArray(buffer);
            case DATAFIELD_TYPE_STRING:
                return ReadString(buffer);
            case DATAFIELD_TYPE_DECIMAL:
                return new BigDecimal(ReadString(buffer));
            case DATAFIELD_TYPE_CHAR:
                return buffer.getChar();
            case DATAFIELD_TYPE_INT32:
            // Enums come back as their Integer ordinal; ToObject turns that into the constant.
            case DATAFIELD_TYPE_ENUM:
                return buffer.getInt();
            case DATAFIELD_TYPE_BYTE:
            case DATAFIELD_TYPE_SBYTE:
                return buffer.get();
            case DATAFIELD_TYPE_INT16:
                return buffer.getShort();
            case DATAFIELD_TYPE_UINT16:
                // Widened so the value stays unsigned: FF FF gives 65535.
                return buffer.getShort() & 0xFFFF;
            case DATAFIELD_TYPE_UINT32:
                // Widened to long; UINT64 stays a signed long, so values above Long.MAX_VALUE come
                // back negative.
                return buffer.getInt() & 0xFFFFFFFFL;
            case DATAFIELD_TYPE_INT64:
            case DATAFIELD_TYPE_UINT64:
            case DATAFIELD_TYPE_ENUM_FLAGS:
                return buffer.getLong();
            case DATAFIELD_TYPE_BOOLEAN:
                return buffer.get() != 0;
            case DATAFIELD_TYPE_DATETIME:
                return new Date(buffer.getLong());
            case DATAFIELD_TYPE_DOUBLE:
                return buffer.getDouble();
            case DATAFIELD_TYPE_GUID:
                // The masks stop the shorts' sign bits from spreading; the int's sign extension is
                // shifted out by the 32-bit shift.
                long high = ((long) buffer.getInt() << 32) | (buffer.getShort() & 0xFFFFL) << 16 | (buffer.getShort() & 0xFFFFL);
                long low = buffer.order(ByteOrder.BIG_ENDIAN).getLong();
                // Restores little-endian so that the fields after this one are read correctly.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                return new UUID(high, low);
            case DATAFIELD_TYPE_SINGLE:
                return buffer.getFloat();
            case DATAFIELD_TYPE_TIMESPAN:
                return Duration.ofNanos(buffer.getLong());
            default:
                // The tag has already been consumed when this throws.
                throw new IllegalArgumentException("Unknown field type " + tag);
        }
    }

    //A count of what follows, read before anything is made for it: each of its items takes a byte at least
    public static int ReadCount(ByteBuffer buffer) {
        // Each item takes at least one byte, so a count above remaining fails before a large array
        // is allocated. Negative counts are returned as is.
        int count = buffer.getInt();
        if (count > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return count;
    }

    private static String ReadString(ByteBuffer buffer) {
        byte[] text = new byte[ReadCount(buffer)];
        buffer.get(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    private Object ReadArray(ByteBuffer buffer) {
        byte elementTag = buffer.get();
        int length = ReadCount(buffer);
        // Bulk read, mirroring WriteArray; SBYTE arrays are read element by element into a byte[].
        if (elementTag == DATAFIELD_TYPE_BYTE) {
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            return bytes;
        }
        // An unknown element tag makes an Object[], and ReadValue then throws on its first
        // element. UINT16 and UINT32 elements go into int[] and long[] arrays.
        Object array = Array.newInstance(__ElementTypes.getOrDefault(elementTag, Object.class), length);
        for (int i = 0; i < length; i++) {
            Array.set(array, i, (elementTag == DATAFIELD_TYPE_OBJECT) ? Read(buffer) : ReadValue(buffer, elementTag));
        }
        return array;
    }
}
