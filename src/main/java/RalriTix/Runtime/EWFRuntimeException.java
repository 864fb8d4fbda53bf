/*
 * Unchecked base for EWF errors; its location constructor builds the same message text as the
 * checked EWFException.
 */
package RalriTix.Runtime;

public class EWFRuntimeException extends RuntimeException
{
    public EWFRuntimeException(String message) { super(message); }
    public EWFRuntimeException(long addres, int length, String message) {
        this("EWFException at [" + addres + "; " + length + "]. Message " + message);
    }
}
