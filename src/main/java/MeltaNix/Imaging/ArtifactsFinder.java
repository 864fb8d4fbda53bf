package MeltaNix.Imaging;

import DalmeTix.ReadWritable;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import MeltaNix.Imaging.Artifacts.ArtifactsFacade;
import MeltaNix.Worker;

/**
 * Searches a device's range (the settings' LBAs) for the settings' artifacts, block by block; unreadable blocks are
 * its results.
 */
public class ArtifactsFinder extends Worker<Block>
{
    private final ArtifactsFacade   __Artifacts;
    private final long              __EndLba;
    private volatile long           __NextLba;

    public ArtifactsFinder(ReadWritable disk, Settings settings) throws Exception
    {
        super("Artifacts finder", disk);
        __Artifacts = Imager.CreateArtifacts(settings, disk.SectorSize());
        __NextLba = settings.StartLba();
        __EndLba = settings.EndLba();
    }

    @Override
    protected void Work() throws Exception
    {
        try (ArtifactsFacade artifacts = __Artifacts)
        {
            while (__NextLba <= __EndLba && !Stopped())
            {
                Block block = BlockAt(__NextLba, __EndLba, BlockSectors());
                try (CopyBuffer buffer = Read(block, TIMEOUT))
                {
                    if (buffer.DiskResult() != DiskResult.Ok)
                        AddResult(block);
                    artifacts.FeedSync(buffer.Buffer(), block, block.LastLBA() == __EndLba);
                }
                __NextLba = block.NextAfterLastLBA();
            }
        }
    }

    public byte[] FlushArtifacts()
    {
        return Imager.Bytes(__Artifacts.Flush());
    }

    //The next LBA to search and the blocks that could not be read since the last flush
    public Object[] FlushResults()
    {
        return new Object[] { __NextLba, TakeResults().toArray(new Block[0]) };
    }
}
