package nvme

enum class NvmeIdentifyCns(val Value: Byte) {
    NS(0x00), // 4096 bytes of IdNamespaceData
    CTRL(0x01), // 4096 bytes of IdControllerData
    NS_ACTIVE_LIST(0x02), // 4096 bytes with maximum of 1024 32-bit NamespaceIds
    NS_DESC_LIST(0x03), // 4096 bytes
    NVMSET_LIST(0x04), // 4096 bytes
    NS_PRESENT_LIST(0x10), // 4096 bytes with maximum of 1024 32-bit NamespaceIds
    NS_PRESENT(0x11), // IdNamespaceData only if found
    CTRL_NS_LIST(0x12), // 4096 bytes with 32-bit NamespaceIds
    CTRL_LIST(0x13), // 4096 bytes with 16-bit ControllerIds
}
