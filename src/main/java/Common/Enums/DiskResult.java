/*
 * Outcome of a disk operation: success, failure, timeout or user abort.
 */
package Common.Enums;

public enum DiskResult {
    Ok,
    Error,
    Timeout,
    Aborted
}
