/*
 * Nine drive family constants, six of them prefixed Ssd.
 */
package DalmeTix.Enums;

public enum DriveFamily
{
    SsdIntel,
    SsdKingston,
    SsdSandisk,
    SsdCrucial,
    SsdSamsung,
    SsdTranscend,
    SeagateSt3,
    SeagatePost2010,
    Wdm
}
