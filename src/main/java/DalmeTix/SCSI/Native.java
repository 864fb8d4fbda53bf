package DalmeTix.SCSI;

import Common.Helper;

import java.nio.ByteBuffer;

class Native
{
    static
    {
        Helper.LoadNativeLibrary("SCSI");
    }

    static native int OpenDevice(String devicePath, boolean readMode, boolean writeMode);

    static native void CloseDevice(int deviceId);

    // SG_IO: the SCSI status (-1 when the device is not open), the sense data in sense
    static native int ExecuteCommand(int deviceId, byte[] cdb, ByteBuffer data, int length, boolean write, byte[] sense, int timeout);

    // 0 when read, else the ATA status
    static native int ReadPassThrough(ByteBuffer buffer, int deviceId, boolean LBA48, boolean useDMA, long LBA, int LBCount, int sectorSize, int timeout);
}
