/*
 * Hint values for reads and writes: access frequency uses bits 0-3, latency bits 4-5, and bits 6
 * and 7 are single flags.
 */
package nvme

enum class NvmeRWDSMFlags(val Flag: Int) {
    AccessFrequencyUnspec(0),
    AccessFrequencyTypical(1),
    AccessFrequencyRare(2),
    AccessFrequencyReads(3),
    AccessFrequencyWrites(4),
    AccessFrequencyRW(5),
    AccessFrequencyOnce(6),
    AccessFrequencyPrefetch(7),
    AccessFrequencyTemp(8),
    /**
     * Shares the value 0 with AccessFrequencyUnspec.
     */
    AccessLatencyNone(0),
    AccessLatencyIdle(1 shl 4),
    AccessLatencyNorm(2 shl 4),
    AccessLatencyLow(3 shl 4),
    SequentialRequest(1 shl 6),
    Incompressible(1 shl 7),
}
