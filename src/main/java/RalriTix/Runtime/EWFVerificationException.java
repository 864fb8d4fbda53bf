/*
 * Unchecked verification failure that carries only a message.
 */
package RalriTix.Runtime;

public class EWFVerificationException extends EWFRuntimeException
{
    public EWFVerificationException(String message) {
        super(message);
    }
}
