/*
 * Wraps a native hash context identified by a handle. Reset creates the context, UpdateByteBuffer
 * feeds bytes into it, and GetState and Resume copy its internal state out and back in.
 * GetFinalDigest finalizes without losing progress. All native calls go through one lock, so a
 * calculator thread and readers can share an instance.
 */
package Hashing;

import Common.TalvodorLogger;
import Common.Helper;

import java.nio.ByteBuffer;

public class Digest
{
    private final Object __Lock = new Object();
    public static final int ADDITIONAL_STATE_BYTES = 16;

    private static int BlockSize(HashType type)
    {
        switch (type)
        {
            case htMD5:
            case htSHA1:
            case htSHA224:
            case htSHA256:
                return 64;
            case htSHA384:
            case htSHA512:
                return 128;
            default:
                throw new UnsupportedOperationException(type.toString());
        }
    }

    private static int DigestSize(HashType type)
    {
        switch (type)
        {
            case htMD5:
                return 16;
            case htSHA1:
                return 20;
            case htSHA224:
            case htSHA256:
                return 32;
            case htSHA384:
            case htSHA512:
                return 64;
            default:
                throw new UnsupportedOperationException(type.toString());
        }
    }

    private static final int SHA3_STATE_SIZE = 204;

    /**
     * The state size is the digest size plus ADDITIONAL_STATE_BYTES plus the block size. For
     * example, SHA-256 gives 32 + 16 + 64 = 112 and SHA-512 gives 64 + 16 + 128 = 208, while
     * SHA3-256 uses the fixed SHA3_STATE_SIZE and never reaches DigestSize, which would throw for
     * it.
     */
    private static int StateSize(HashType type)
    {
        return type == HashType.htSHA3_256 ? SHA3_STATE_SIZE : DigestSize(type) + ADDITIONAL_STATE_BYTES + BlockSize(type);
    }

    private final int __StateSize;
    /**
     * Native handle; zero means no context exists.
     */
    private long __Pointer;
    private final HashType __Type;

    private int TypeAsInt()
    {
        // The enum ordinal is what the native side receives as the type, so reordering the
        // HashType constants changes the value it is given.
        return __Type.ordinal();
    }

    public void UpdateByteBuffer(ByteBuffer byteBuffer, int offset, int size)
    {
        if (byteBuffer == null)
        {
            throw new IllegalArgumentException("byteBuffer");
        }
        synchronized (__Lock)
        {
            // Size and direct-buffer problems are only logged; the native update is still
            // attempted.
            if (byteBuffer.capacity() < size)
            {
                TalvodorLogger.WriteWarning("UpdateByteBuffer: byteBuffer.capacity() < size    " + byteBuffer.capacity() + " < " + size);
            }
            if (!byteBuffer.isDirect())
            {
                TalvodorLogger.WriteWarning("UpdateByteBuffer: !byteBuffer.isDirect()");
            }
            // The limit is saved and restored around the native call, so any change that call
            // makes to it is undone for the caller.
            int lim = byteBuffer.limit();
            Native.Update(__Pointer, byteBuffer, offset, size);
            byteBuffer.limit(lim);
        }
    }

    public void Resume(DigestState state)
    {
        synchronized (__Lock)
        {
            byte[] byteData = state.Bytes();
            if (byteData.length < state.BytesCount())
            {
                TalvodorLogger.WriteWarning("Resume: byteData.length < state.BytesCount()    " + byteData.length + " < " + state.BytesCount());
            }
            Native.SetState(__Pointer, TypeAsInt(), byteData, state.BytesCount());
        }
    }

    public DigestState GetState()
    {
        byte[] byteState = GetStateArray(__StateSize);
        return new DigestState(__Type, byteState, __StateSize);
    }

    byte[] GetStateArray(int size)
    {
        synchronized (__Lock)
        {
            return Native.GetState(__Pointer, TypeAsInt(), size);
        }
    }

    public String GetFinalDigest()
    {
        synchronized (__Lock)
        {
            // Finalizing ends the hash, so the state is captured first and restored afterwards.
            // This lets a checksum be read mid-stream and more data be added later. The nested
            // GetState and Resume calls take the same lock again, which Java monitors allow.
            DigestState StateBeforeFinalDigest = GetState();
            byte[] finalDigest = Native.GetFinalResult(__Pointer);
            Resume(StateBeforeFinalDigest);
            return Helper.ConvertBytesToHexString(finalDigest, false);
        }
    }

    /**
     * Destroys any previous context before creating a fresh one; the constructor relies on this,
     * starting from a zero handle.
     */
    public final void Reset()
    {
        synchronized (__Lock)
        {
            if (__Pointer != 0)
            {
                Native.Destroy(__Pointer);
            }
            __Pointer = Native.Create(TypeAsInt());
        }
    }

    public Digest(HashType type)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("type");
        }
        __Pointer = 0;
        __Type = type;
        __StateSize = StateSize(type);
        Reset();
    }

    @Override
    protected void finalize()
    {
        synchronized (__Lock)
        {
            if (__Pointer != 0)
            {
                Native.Destroy(__Pointer);
            }
            __Pointer = 0;
        }
    }

}
