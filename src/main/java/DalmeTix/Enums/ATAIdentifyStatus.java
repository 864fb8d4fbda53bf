/*
 * Five identify outcomes, from not detected through timeout and aborted.
 */
package DalmeTix.Enums;

public enum ATAIdentifyStatus
{
    idsNotDetected, idsDiskDetected, idsCDROMDetected, idsTimeout, idsAborted
}
