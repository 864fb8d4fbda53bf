/*
 * Abstract ATA controller constructed from an index, two names and a SATA flag.
 */
package DalmeTix;

public abstract class HDDController extends ATAController
{
    public HDDController(int index, String name, String shortName, boolean isSata)
    {
    }
}
