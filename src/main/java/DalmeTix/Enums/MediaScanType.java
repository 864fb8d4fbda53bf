/*
 * Two media scan types: Read and Verify.
 */
package DalmeTix.Enums;

public enum MediaScanType
{
    Read,
    Verify
}
