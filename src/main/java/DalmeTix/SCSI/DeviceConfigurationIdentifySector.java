/*
 * Keeps the given byte array and hands the same array back from Data().
 */
package DalmeTix.SCSI;

public class DeviceConfigurationIdentifySector
{
    private final byte[] __Data;

    public DeviceConfigurationIdentifySector(byte[] data)
    {
        __Data = data;
    }

    public byte[] Data() { return __Data; }
}
