/*
 * Five outcomes of previewing a file on an exFAT file system.
 */
package DalmeTix.Enums;

public enum ExFatFilePreviewResult
{
    OK, NotExists, FileSystemError, InvalidFileSystem, DeviceError
}
