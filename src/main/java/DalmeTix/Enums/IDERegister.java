/*
 * Names the register values; only Device is defined.
 */
package DalmeTix.Enums;

public enum IDERegister
{
    Device
}
