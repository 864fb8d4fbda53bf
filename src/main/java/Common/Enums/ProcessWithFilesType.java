/*
 * Kinds of processing applied to files, with hash calculation the only one.
 */
package Common.Enums;

public enum ProcessWithFilesType {
    CalculateHash
}
