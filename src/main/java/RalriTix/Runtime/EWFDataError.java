/*
 * Unchecked error for bad or missing EWF data, with an optional location prefix.
 */
package RalriTix.Runtime;

public class EWFDataError extends EWFRuntimeException
{
    public EWFDataError(String message) {
        super(message);
    }
    public EWFDataError(long addres, int length, String message)
    {
        super(addres, length, message);
    }
}
