package DalmeTix.Enums;

public enum MediaScanType
{
}
