/*
 * Masks for the top two bits of a 16-bit control field.
 */
package nvme

import common.shl

enum class NvmeRWControlFlags(val Flag: Short) {
    LimitedRetry(1.toShort() shl 15),
    ForceUnitAccess(1.toShort() shl 14),
}
