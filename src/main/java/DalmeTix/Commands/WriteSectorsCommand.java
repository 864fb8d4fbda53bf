/*
 * Writes a run of sectors to an ATADisk as a Runnable, under the same channel command lock that
 * reads use, and records the outcome together with the elapsed microseconds. Set must be called
 * before run, and return codes are mapped through ReadSectorsCommand.ToDiskResult.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;

import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;

import java.nio.ByteBuffer;

public class WriteSectorsCommand implements Runnable
{
    private final ATADisk __Disk;
    private ByteBuffer __Data;
    private long __LBA;
    private int __LBCount;
    private DiskResultWithData __Result;

    public WriteSectorsCommand(ATADisk disk)
    {
        __Disk = disk;
    }

    public void Set(byte[] byteData, long LBA, int LBCount, int timeout)
    {
        // The byte array is copied into a new direct buffer that is rewound to position 0.
        __Data = ByteBuffer.allocateDirect(byteData.length).put(byteData).position(0);
        __LBA = LBA;
        __LBCount = LBCount;
    }

    public void Set(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    {
        // duplicate shares the content but has its own position, so rewinding here leaves the
        // caller's buffer position untouched.
        __Data = copyBuffer.Buffer().duplicate().position(0);
        __LBA = LBA;
        __LBCount = LBCount;
    }

    @Override
    public void run()
    {
        long start = System.nanoTime();
        int code;
        synchronized (__Disk.ChannelCommandLock())
        {
            code = __Disk.DoWriteSectors(__Data, __Disk.DeviceHandle(), __Disk.LBA48Supported(), __LBA, __LBCount);
        }
        __Result = DiskResultWithData.Create(ReadSectorsCommand.ToDiskResult(code), (int)((System.nanoTime() - start) / 1000));
    }

    public DiskResultWithData Result() { return __Result; }
}
