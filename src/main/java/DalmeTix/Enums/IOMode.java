/*
 * Only DMA is defined, and ReadSectorsCommand sets its DMA flag when the mode equals it.
 */
package DalmeTix.Enums;

public enum IOMode
{
    DMA
}
