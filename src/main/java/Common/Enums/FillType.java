/*
 * Kinds of sector fill to choose from, including a pattern and LBA numbers.
 */
package Common.Enums;

public enum FillType {
    Pattern,
    NIST,
    LBANumber,
    DoD,
    Gost
}
