/*
 * JNI bindings to the native "Crypto" library for hashing. Create returns a long handle, which
 * Update, SetState, GetState, GetFinalResult and Destroy then take as their pointer argument.
 */
package Hashing;

import Common.Helper;

import java.nio.ByteBuffer;

class Native
{
    /**
     * The static initializer runs before any native method here is first called, so the library is
     * loaded before the bindings are used.
     */
    static
    {
        Helper.LoadNativeLibrary("Crypto");
    }

    static native long Create(int hashType);

    static native void Update(long pointer, ByteBuffer byteBuffer, int offset, int size);

    static native void Destroy(long pointer);

    static native void SetState(long pointer, int hashType, byte[] stateData, int stateLength);

    static native byte[] GetState(long pointer, int hashType, int stateLength);

    static native byte[] GetFinalResult(long pointer);

}
