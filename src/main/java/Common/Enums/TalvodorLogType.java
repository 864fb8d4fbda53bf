/*
 * Three log types: Hashes, Buffers and FIS, in that ordinal order.
 */
package Common.Enums;

public enum TalvodorLogType {
    Hashes,
    Buffers,
    FIS
}
