/*
 * Lists the outcomes of file creation: OK, or one of five failure reasons.
 */
package DalmeTix.Enums;

public enum ExFatFileCreationResult
{
    OK, AlreadyExist, InvalidFileSystem, FileError, NoFreeSpace, DeviceError
}
