/*
 * Declares the JNI entry points for AHCI port access, each taking a port index. The native library
 * is loaded once, when the class initializes, before any of them can run.
 */
package DalmeTix.AHCI;

import Common.Helper;

class Native
{
    static
    {
        Helper.LoadNativeLibrary("AHCI");
    }

    static native boolean IsDeviceAttached(int port);

    static native int ExecuteCommand(int port, byte[] registers, byte[] data, int length, boolean write, int timeout);

    static native int Reset(int port);

    static native void SwitchInterrupts(int port, boolean enabled);

}
