/*
 * Gives the transfer direction of an ATA command: in, out, or none.
 */
package DalmeTix.Enums;

public enum DataDirection
{
    ddIn, ddOut, ddNone
}
