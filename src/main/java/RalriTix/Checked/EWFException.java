/*
 * Checked exception for EWF processing; the address-and-length constructors prefix the message, so
 * (4096, 512, "bad") gives "EWFException at [4096; 512]. Message bad".
 */
package RalriTix.Checked;

public class EWFException extends Exception
{
    public  EWFException() { super(); }
    public  EWFException(String message) { super(message); }
    public  EWFException(String message, Throwable cause) { super(message, cause); }
    public  EWFException(Throwable cause) { super(cause); }
    public  EWFException(long addres, int length, String message, Throwable cause) {
        this("EWFException at [" + addres + "; " + length + "]. Message " + message, cause);

    }
    public  EWFException(long addres, int length, String message) {
        this("EWFException at [" + addres + "; " + length + "]. Message " + message);
    }
}
