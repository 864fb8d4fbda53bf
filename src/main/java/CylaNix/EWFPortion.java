/*
 * Immutable record tying one table section to one sectors section, together with the portion's
 * starting chunk, starting offset, index and media size. The constructor sets every value once,
 * and the getters only read them back. The two section objects are held by reference, so anything
 * they load in ReadSection is visible through this object.
 */
package CylaNix;

import CylaNix.Sections.EWFSectorsSection;
import CylaNix.Sections.EWFTableSection;

public class EWFPortion {
    private EWFTableSection __Table;
    private EWFSectorsSection __Sectors;
    private long __StartChunk;
    private long __StartOffset;
    private int __Index;
    private long __PortionMediaSize;

    public EWFPortion(EWFTableSection table, EWFSectorsSection sectors, long startChunk, long startOffset, int index, long portionMediaSize) {
        __Table = table;
        __Sectors = sectors;
        __StartChunk = startChunk;
        __StartOffset = startOffset;
        __Index = index;
        __PortionMediaSize = portionMediaSize;
    }

    public EWFTableSection GetTable() {
        return __Table;
    }

    public EWFSectorsSection GetSectors() {
        return __Sectors;
    }

    public long GetStartChunk() {
        return __StartChunk;
    }

    public long GetStartOffset() {
        return __StartOffset;
    }

    public int GetIndex() {
        return __Index;
    }

    public long GetPortionMediaSize() {
        return __PortionMediaSize;
    }
}
