/*
 * Declares no constants, so variables of this type can only hold null.
 */
package DalmeTix.Enums;

public enum IntermediateType
{
}
