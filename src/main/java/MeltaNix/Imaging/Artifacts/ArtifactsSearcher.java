package MeltaNix.Imaging.Artifacts;

import Common.Block;
import Common.Regex.HyperscanException;

import java.nio.ByteBuffer;

abstract class ArtifactsSearcher
{
    protected final int __SectorSize;

    protected ArtifactsSearcher(int sectorSize)
    {
        __SectorSize = sectorSize;
    }

    /**
     * Searches the data of the range and adds what it finds to the artifacts.
     */
    abstract void Feed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException;
}
