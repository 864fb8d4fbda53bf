/*
 * ATA command outcomes, onto which Helper maps DiskResult values.
 */
package Common.Enums;

public enum ATAResult {
    ataOk,
    ataRDYTimeout,
    ataDRQTimeout,
    ataHangUp,
    ataERR,
    ataUserAborted
}
