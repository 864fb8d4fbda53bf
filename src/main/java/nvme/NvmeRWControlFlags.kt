package nvme

import common.shl

enum class NvmeRWControlFlags(val Flag: Short) {
    LimitedRetry(shl(1.toShort(),15)),
    ForceUnitAccess(shl(1.toShort(),14)),
}
