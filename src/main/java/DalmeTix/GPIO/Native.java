/*
 * Binds to the native GPIO library over JNI. The static initializer loads the library on the first
 * use of the class, so it is present before any native call. isMain selects the main line bank or
 * the IDE line bank.
 */
package DalmeTix.GPIO;

import Common.Helper;

class Native
{
    static
    {
        Helper.LoadNativeLibrary("GPIO");
    }

    static native boolean GetLine(boolean isMain, int line);

    static native void SetLine(boolean isMain, int line, boolean value);

    static native boolean SelectMeasure(boolean isMain, int gpioIndex, int interval);

    static native boolean SwitchMeasure(boolean isMain, boolean start);

    static native int ReadMeasure(boolean isMain, byte[] buffer);

    static native void DisplayCommand(byte command);

    static native void DisplayData(byte[] data);

    static native void Beep(byte[] sound);

}
