/*
 * Kinds of section; Table and Table2 both come from EWFTableSection's flag.
 */
package CylaNix;

public enum SectionType {
    Header,
    Header2,
    Volume,
    Sectors,
    Table,
    Table2,
    Data,
    Error2,
    Digest,
    Hash,
    Done,
    Next,
    Unknown;
}
