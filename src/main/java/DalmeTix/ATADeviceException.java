/*
 * Checked exception for device operations that carries only a message.
 */
package DalmeTix;

public class ATADeviceException extends Exception
{
    public ATADeviceException(String message)
    {
        super(message);
    }
}
