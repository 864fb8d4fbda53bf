/*
 * An enum whose only constant is Unknown.
 */
package DalmeTix.USB;

public enum BridgeType
{
    Unknown
}
