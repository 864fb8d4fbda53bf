/*
 * Carries the outcome of a disk operation and whatever it produced: elapsed time, a data buffer
 * with its transferred byte count, sense data, a number, bytes or text. Most setters return this
 * so values can be chained onto a new Result. Optional values stay null or zero until set.
 */
package Common;

import Common.Enums.DiskResult;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class Result {
    /**
     * Shared instances for plain success and plain failure.
     */
    public static final Result OK = new Result(DiskResult.Ok);
    public static final Result Error = new Result(DiskResult.Error);

    private final DiskResult __DiskResult;
    private long __ElapsedNanos;
    private ByteBuffer __DataBuffer;
    private int __ByteCount;
    private byte[] __SenseBuffer;
    private long __Number;
    private byte[] __Bytes;
    private String __Text;

    public Result(DiskResult diskResult) {
        __DiskResult = diskResult;
    }

    public Result(boolean ok) {
        this(ok ? DiskResult.Ok : DiskResult.Error);
    }

    public Result(DiskResult diskResult, ByteBuffer data, int byteCount) {
        this(diskResult);
        __DataBuffer = data;
        __ByteCount = byteCount;
    }

    public DiskResult DiskResult() {
        return __DiskResult;
    }

    public boolean OK() {
        return __DiskResult == DiskResult.Ok;
    }

    public boolean IsNotOK() {
        return !OK();
    }

    public boolean Error() {
        return __DiskResult == DiskResult.Error;
    }

    public boolean Timeout() {
        return __DiskResult == DiskResult.Timeout;
    }

    public long ElapsedTime(TimeUnit unit) {
        // Converts the stored nanoseconds with truncation, so 1,999,999 ns gives 1 ms.
        return unit.convert(__ElapsedNanos, TimeUnit.NANOSECONDS);
    }

    public Long ElapsedTimeInMs() {
        return ElapsedTime(TimeUnit.MILLISECONDS);
    }

    public Result SetElapsedTime(long time, TimeUnit unit) {
        // toNanos saturates at Long.MAX_VALUE rather than overflowing.
        __ElapsedNanos = unit.toNanos(time);
        return this;
    }

    public ByteBuffer DataBuffer() {
        return __DataBuffer;
    }

    public byte[] SenseBuffer() {
        return __SenseBuffer;
    }

    public Result SetSenseBuffer(byte[] senseBuffer) {
        __SenseBuffer = senseBuffer;
        return this;
    }

    public ATAStatusReturnDescriptor ATAStatusDescriptor() {
        // Parses the sense data anew on each call, and throws IllegalArgumentException when it
        // holds no ATA Status Return descriptor.
        return new ATAStatusReturnDescriptor(__SenseBuffer);
    }

    public long Number() {
        return __Number;
    }

    public Result SetNumberResult(long number) {
        __Number = number;
        return this;
    }

    public byte[] Bytes() {
        return __Bytes;
    }

    //Takes the transferred bytes out of the data buffer
    public Result SetBytesResult() {
        // Copies ByteCount bytes from index 0 of the data buffer, whatever its position. Only
        // Results built with a buffer have one to copy from.
        __Bytes = new byte[__ByteCount];
        __DataBuffer.get(0, __Bytes);
        return this;
    }

    public String Text() {
        return __Text;
    }

    public void SetTextResult(String text) {
        __Text = text;
    }
}
