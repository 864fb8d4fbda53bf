/*
 * Writes the range from start to end LBA in blocks of BlockSectors sectors, reusing a single
 * buffer. Each block is filled according to the FillType, written, and its write result added. The
 * loop ends at the range's end, on Stopped, or after an Aborted write.
 */
package MeltaNix;

import DalmeTix.ReadWritable;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Helper;
import Common.Native;

import java.nio.ByteBuffer;

//Fills a range block by block as DrivesMediator.EraseWithPattern fills its pattern buffers; a write result for each block
public class FillEraser extends Worker<DiskResultWithData> {
	private final long __StartLBA;
	private final long __EndLBA;
	private final FillType __Type;
	private final String __Pattern;

	public FillEraser(ReadWritable disk, long startLBA, long endLBA, FillType type, String pattern) {
		super("Fill eraser", disk);
		__StartLBA = startLBA;
		__EndLBA = endLBA;
		__Type = type;
		// NIST ignores the given pattern and always uses "00".
		__Pattern = type == FillType.NIST ? "00" : pattern;
	}

	@Override
	protected void Work() throws Exception {
		int count = BlockSectors();
		int sectorSize = __Disk.SectorSize();
		// Because one buffer serves every block, contents written for the first block stay for the
		// later ones.
		try (CopyBuffer buffer = CopyBufferManager.Instance().Allocate(__Disk)) {
			for (long LBA = __StartLBA; LBA <= __EndLBA && !Stopped(); LBA += count) {
				Block block = BlockAt(LBA, __EndLBA, count);
				Fill(buffer.Buffer(), block, count, sectorSize);
				DiskResultWithData result = __Disk.Write(buffer, LBA, block.CountAsInt(), TIMEOUT);
				AddResult(result);
				// The Aborted result is added before returning, so it is still flushed.
				if (result.DiskResult() == DiskResult.Aborted)
					return;
			}
		}
	}

	private void Fill(ByteBuffer buffer, Block block, int count, int sectorSize) {
		boolean first = block.LBA() == __StartLBA;
		// LBA numbering fills the whole first block, and later blocks only rewrite their numbers.
		// DoD or Gost with an empty pattern gets fresh random bytes in every block. Any other
		// pattern is written into the buffer once, for the first block, and reused unchanged.
		if (__Type == FillType.LBANumber && first)
			Helper.FillByteBufferWithLBANumber(buffer, block.LBA(), block.CountAsInt(), sectorSize);
		else if (__Type == FillType.LBANumber)
			Helper.FillByteBufferWithLBANumberOnly(buffer, block.LBA(), block.CountAsInt(), sectorSize);
		else if ((__Type == FillType.DoD || __Type == FillType.Gost) && __Pattern.isEmpty())
			Native.FillRandomly(buffer, count * sectorSize);
		else if (first)
			Helper.FillByteBufferWithPattern(buffer, __Pattern, count, sectorSize);
	}

	public DiskResultWithData[] FlushResults() {
		return TakeResults().toArray(new DiskResultWithData[0]);
	}
}
