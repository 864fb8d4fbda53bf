/*
 * Checked I/O exception that carries the source position, buffer length and, when built with one,
 * a zlib error code; GetCode returns 0 for exceptions built without a code.
 */
package RalriTix.Checked;

public class EWFIoException extends EWFException
{
    private int __Code;

    public EWFIoException(long position, int bufferLength, String message) {
        super(position, bufferLength, message);
    }

    public EWFIoException(long position, int bufferLength, String message, Throwable cause) {
        super(position, bufferLength, message, cause);
    }

    public EWFIoException(long position, int bufferLength, int error, String message) {
        super(position, bufferLength, message);
        this.__Code = error;
    }

    public int GetCode() {
        return __Code;
    }
}
