package DalmeTix.Enums;

public enum CompareMethod
{
    Device
}
