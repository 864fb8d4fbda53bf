package RalriTix.Checked;

public class EWFIoException extends EWFException
{
    private int __Code;

    public EWFIoException(long __Position, int bufferLength, String message) {
        super(__Position, bufferLength, message);
    }

    public EWFIoException(long __Position, int bufferLength, String message, Throwable cause) {
        super(__Position, bufferLength, message, cause);
    }

    public EWFIoException(long __Position, int bufferLength, int error, String message) {
        super(__Position, bufferLength, message);
        this.__Code = error;
    }

    public int GetCode() {
        return __Code;
    }
}
