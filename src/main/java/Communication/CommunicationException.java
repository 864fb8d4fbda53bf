/*
 * Checked exception that carries a message and its cause.
 */
package Communication;

public class CommunicationException extends Exception
{
    public CommunicationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
