/*
 * Builds a byte array by appending single bytes or whole arrays, then copies out the filled part.
 */
package Common;

import java.util.Arrays;

public class ByteArrayList {
    private byte[] __Data;
    private int __Size;
    private final boolean __CanGrow;

    public ByteArrayList(int capacity, boolean canGrow) {
        __Data = new byte[capacity];
        __CanGrow = canGrow;
    }

    private void EnsureCapacity(int size) {
        // Growth is at least doubling: capacity 4 at size 4 becomes 8 for one byte, or 14 for ten
        // bytes. Without canGrow the array never changes, and adding past it throws
        // IndexOutOfBoundsException.
        if (__CanGrow && size > __Data.length) {
            __Data = Arrays.copyOf(__Data, Math.max(size, __Data.length * 2));
        }
    }

    public void Add(byte value) {
        EnsureCapacity(__Size + 1);
        __Data[__Size++] = value;
    }

    public void Add(byte[] values) {
        EnsureCapacity(__Size + values.length);
        System.arraycopy(values, 0, __Data, __Size, values.length);
        __Size += values.length;
    }

    public int Size() {
        return __Size;
    }

    public byte[] ToArray() {
        // Returns a copy holding only the Size bytes added.
        return Arrays.copyOf(__Data, __Size);
    }
}
