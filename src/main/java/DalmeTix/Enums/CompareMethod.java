/*
 * Lists three compare methods: Device, Pattern and LBANumber.
 */
package DalmeTix.Enums;

public enum CompareMethod
{
    Device,
    Pattern,
    LBANumber
}
