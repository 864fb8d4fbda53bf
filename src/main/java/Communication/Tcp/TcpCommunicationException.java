/*
 * Communication exception for the TCP transport that passes its message and underlying cause to
 * CommunicationException.
 */
package Communication.Tcp;

import Communication.CommunicationException;

public class TcpCommunicationException extends CommunicationException
{
    public TcpCommunicationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
