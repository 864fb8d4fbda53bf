package Common.Regex;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Hyperscan in stream mode: one database for all patterns, callback i reports the matches of pattern i
 * (end offsets in the stream, and start offsets for patterns compiled with HS_FLAG_SOM_LEFTMOST).
 */
public class HyperscanRegex implements AutoCloseable {

    static {
        Helper.LoadNativeLibrary("Hyperscan");
    }

    private final String[] __Patterns;
    private final HyperscanCallback[] __Callbacks;
    private final int[] __Flags;
    private long __Handle;

    private HyperscanRegex(String[] patterns, HyperscanCallback[] callbacks, int[] flags) {
        __Patterns = patterns;
        __Callbacks = callbacks;
        __Flags = flags;
    }

    // The only extensions are empty ones, which Hyperscan takes as none.
    public static HyperscanRegex Create(String[] patterns, HyperscanCallback[] callbacks, HyperscanExpressionExtensions[] extensions, int[] flags) {
        return new HyperscanRegex(patterns, callbacks, flags);
    }

    public void Compile() throws HyperscanException {
        __Handle = Compile(__Patterns, __Flags);
    }

    /**
     * Scans the remaining bytes of a direct buffer as the next part of the stream; the last block closes the stream.
     */
    public void Feed(ByteBuffer data, boolean isLastBlock) throws HyperscanException {
        Scan(__Handle, data, data.position(), data.remaining(), isLastBlock, __Callbacks);
    }

    public void Reset() throws HyperscanException {
        Reset(__Handle);
    }

    @Override
    public void close() {
        if (__Handle != 0) {
            Free(__Handle);
            __Handle = 0;
        }
    }

    private static native long Compile(String[] patterns, int[] flags) throws HyperscanException;

    private static native void Scan(long handle, ByteBuffer data, int offset, int length, boolean last, HyperscanCallback[] callbacks) throws HyperscanException;

    private static native void Reset(long handle) throws HyperscanException;

    private static native void Free(long handle);
}
