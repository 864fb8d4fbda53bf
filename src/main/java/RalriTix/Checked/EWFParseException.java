/*
 * Checked parse failure that can carry an address and length through the parent's message format.
 */
package RalriTix.Checked;

public class EWFParseException extends EWFException
{
    public  EWFParseException() { super(); }
    public  EWFParseException(String message) { super(message); }
    public  EWFParseException(long addres, int length, String message) { super(addres, length, message); }
}
