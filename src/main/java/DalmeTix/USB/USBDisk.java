package DalmeTix.USB;

// A disk on one of the unit's USB ports
public interface USBDisk
{
}
