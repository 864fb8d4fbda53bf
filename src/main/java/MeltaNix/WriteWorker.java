/*
 * Put wraps each block and adds it to the shared queue through the Worker base; Work takes blocks
 * off with Next until it yields null, copies each into a buffer from CopyBufferManager and writes
 * it with the base TIMEOUT. FlushResults returns the gathered write results as an array.
 */
package MeltaNix;

import DalmeTix.ReadWritable;

import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.util.ArrayDeque;
import java.util.List;

//Writes the queued blocks in their order, a write result for each; once stopped it still writes what was queued
public class WriteWorker extends Worker<DiskResultWithData> {
	private final ArrayDeque<BlockWithData> __Queue = new ArrayDeque<>();

	public WriteWorker(ReadWritable disk) {
		super("Write worker", disk);
	}

	public void Put(long LBA, long LBCount, byte[] data) {
		Put(__Queue, List.of(new BlockWithData(LBA, (int) LBCount, data)), false);
	}

	@Override
	protected void Work() throws Exception {
		for (BlockWithData block; (block = Next(__Queue)) != null;)
			try (CopyBuffer buffer = CopyBufferManager.Instance().Allocate(__Disk)) {
				buffer.FillBuffer(block.Data());
				DiskResultWithData result = __Disk.Write(buffer, block.LBA(), block.CountAsInt(), TIMEOUT);
				AddResult(result);
				// An aborted write ends Work, so blocks still queued are not written.
				if (result.DiskResult() == DiskResult.Aborted)
					return;
			}
	}

	public DiskResultWithData[] FlushResults() {
		return TakeResults().toArray(new DiskResultWithData[0]);
	}
}
