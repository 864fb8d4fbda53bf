/*
 * Kinds of artifact record; the ordinal of a kind is written as the first byte of each serialized
 * match.
 */
package MeltaNix.Imaging.Artifacts;

enum ArtifactType
{
    Regex,
    Keyword,
    Exif,
    SOMRegex,
    ;
    
}
