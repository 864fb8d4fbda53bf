/*
 * Pairs a fixed-capacity direct ByteBuffer with the DiskResultWithData of the operation that
 * filled it, for use in try-with-resources blocks.
 */
package Common.Buffers;

import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

//A direct I/O buffer with the result of the operation that filled it; close() hands it back to CopyBufferManager
public class CopyBuffer implements AutoCloseable {
    private final ByteBuffer __Buffer;
    private DiskResultWithData __Result;

    public CopyBuffer(int size) {
        __Buffer = ByteBuffer.allocateDirect(size);
    }

    /**
     * Carries only a result: its buffer is a zero-capacity direct buffer, and closing it does
     * nothing because the manager never allocated it.
     */
    public CopyBuffer(DiskResultWithData result) {
        this(0);
        __Result = result;
    }

    public ByteBuffer Buffer() {
        return __Buffer;
    }

    public int Size() {
        return __Buffer.capacity();
    }

    public DiskResultWithData Result() {
        return __Result;
    }

    public void SetResult(DiskResultWithData result) {
        __Result = result;
    }

    /**
     * A result must be set first, or this throws NullPointerException.
     */
    public DiskResult DiskResult() {
        return __Result.DiskResult();
    }

    /**
     * Copies from index 0 with an absolute put, so position and limit stay as they are.
     */
    public void FillBuffer(byte[] data) {
        __Buffer.put(0, data);
    }

    /**
     * Sets the bytes from start up to end-1, so Fill(0, 512, 0) zeroes the first 512-byte sector.
     */
    public void Fill(int start, int end, byte value) {
        for (int i = start; i < end; i++) {
            __Buffer.put(i, value);
        }
    }

    @Override
    public void close() {
        CopyBufferManager.Instance().Free(this);
    }
}
