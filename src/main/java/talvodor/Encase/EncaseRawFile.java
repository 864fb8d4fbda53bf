/*
 * Subclass of EncaseFile that passes an empty string to its parent's constructor.
 */
package talvodor.Encase;

public class EncaseRawFile extends EncaseFile
{
    public EncaseRawFile()
    {
        super("");
    }
}
