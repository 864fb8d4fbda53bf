/*
 * Describes a storage device by identity and sector geometry, deriving byte size and last LBA.
 */
package ralmeLor.common

interface IDevice
{
    val nameId: NameId.DeviceId
    val name: String
    val location: String

    val sectorCount: Long
    val sectorSize: Long
    val sizeInBytes: Long
        get() = sectorCount * sectorSize
    val endLba: Long
        get() = sectorCount - 1

    // Defaults to 4096 bytes per I/O.
    val maxBlockSizePerIo: Long
        get() = 4 * 1024
}
