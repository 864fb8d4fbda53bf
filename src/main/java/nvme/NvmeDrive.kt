/*
 * Combines identify controller and namespace data into a drive's sector geometry and identity
 * strings, and builds a 512-byte admin request with opcode SMART_COMMAND.
 */
package nvme

import java.nio.ByteBuffer

const val SMART_COMMAND: Byte = 0x02
const val SMART_COMMAND_LEN = 512L

class NvmeDrive(controllerData: IdControllerData, namespaceData: IdNamespaceData, val NamespaceId: Int) {
    val SectorCount = namespaceData.NamespaceSize
    val SectorSize = namespaceData.LbaDataSize
    val PhysicaSectorSize = SectorSize //TODO: Where to get this info?
    /**
     * Counted in sectors, not bytes: a 131072-byte limit over 512-byte sectors gives 256.
     */
    val MaxTransferSize = controllerData.MaximumDataTransferSizeInBytes / SectorSize
    val Model = controllerData.Model
    val Firmware = controllerData.Firmware
    val Serial = controllerData.Serial
    val VendorId = controllerData.PciVendorId

    fun CreateReadSmartControllerCommand(): NvmeAdminCommand {
        return NvmeAdminCommand(
            SMART_COMMAND,
            0xFFFFFFFF,
            SMART_COMMAND_LEN,
            0x007F0002L,
        )
    }

    companion object {
        /**
         * Zeroed buffers give 0 sectors, 1-byte sectors (exponent 0) and a transfer limit equal to
         * NVME_MAX_TRANSFER_SIZE_IN_BYTES sectors.
         */
        val Empty = NvmeDrive(
            IdControllerData(ByteBuffer.allocate(NVME_IDENTIFY_DATA_SIZE)),
            IdNamespaceData(ByteBuffer.allocate(NVME_IDENTIFY_DATA_SIZE)),
            -1
        )
    }
}
