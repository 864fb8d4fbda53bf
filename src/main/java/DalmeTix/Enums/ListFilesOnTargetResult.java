/*
 * Three outcomes of listing files on a target: OK or two failures.
 */
package DalmeTix.Enums;

public enum ListFilesOnTargetResult
{
    OK, DeviceError, InvalidFileSystem
}
