/*
 * Queued files are hashed one at a time on the worker thread. Send appends lists of file
 * descriptors to a queue, and Work takes them in order. For each file, Process reads every extent
 * block by block and feeds the single segment calculator, then adds one ProcessedFile result.
 * Suspend and Resume pause or release the reads between blocks. FlushResults hands over the
 * results gathered so far.
 */
package MeltaNix;

import DalmeTix.ATADeviceException;
import DalmeTix.ReadWritable;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.Enums.ProcessWithFilesType;
import Common.ProcessedFile;

import Hashing.HashType;
import Hashing.Calculators.SegmentChecksumCalculator;

import java.util.ArrayDeque;
import java.util.ArrayList;

//Hashes the files sent, each as {id, size in bytes, then LBA and sector count of each of its extents}, with the algorithm
//whose HashType ordinal is settings[0]; a file whose read failed gets that read's result
public class FilesProcessor extends Worker<ProcessedFile> {
	private final ArrayDeque<Long[]> __Files = new ArrayDeque<>();
	private final SegmentChecksumCalculator __Calculator;
	private volatile boolean __Suspended;

	public FilesProcessor(ReadWritable disk, int index, ProcessWithFilesType type, int[] settings) {
		super("Process with files: " + type, disk);
		// settings[0] must be a valid HashType ordinal, or this throws
		// ArrayIndexOutOfBoundsException.
		__Calculator = new SegmentChecksumCalculator(index, HashType.values()[settings[0]]);
	}

	public void Send(ArrayList<Long[]> files) {
		Put(__Files, files, false);
	}

	public void Suspend() {
		__Suspended = true;
	}

	public void Resume() {
		__Suspended = false;
		// Signal lets the Await in Process re-check the flag it just cleared.
		Signal();
	}

	@Override
	protected void Work() throws ATADeviceException {
		// The finally below stops the calculator on normal end, early return or exception.
		__Calculator.start();
		try {
			for (Long[] file; !Stopped() && (file = Next(__Files)) != null;) {
				ProcessedFile result = Process(file);
				// A stopped or aborted file yields no result at all, not even a partial one.
				if (result == null)
					return;
				AddResult(result);
			}
		} finally {
			__Calculator.Stop();
		}
	}

	//null when stopped or aborted
	private ProcessedFile Process(Long[] file) throws ATADeviceException {
		int count = BlockSectors();
		int sectorSize = __Disk.SectorSize();
		// The byte size caps what is hashed, so the slack after the file's end in its last sector
		// is left out.
		long left = file[1];
		DiskResult result = DiskResult.Ok;
		// Extents are pairs from index 2 on; an odd trailing element is ignored by the i + 1 test.
		for (int i = 2; i + 1 < file.length; i += 2)
			for (long LBA = file[i], lastLBA = file[i] + file[i + 1] - 1; LBA <= lastLBA && left > 0; LBA += count) {
				// The suspension is checked before every block, so a pause takes effect within one
				// read.
				Await(() -> !__Suspended);
				if (Stopped())
					return null;
				Block block = BlockAt(LBA, lastLBA, count);
				try (CopyBuffer buffer = Read(block, TIMEOUT)) {
					if (buffer.DiskResult() == DiskResult.Aborted)
						return null;
					if (buffer.DiskResult() != DiskResult.Ok)
						result = buffer.DiskResult();
					// With 512-byte sectors, 2-sector blocks and a 1000-byte file, the first block
					// gives min(1000, 1024) = 1000, so left becomes 0 and the loops end.
					int size = (int) Math.min(left, block.Count() * sectorSize);
					__Calculator.Update(buffer, 0, size, LBA, false);
					// Waiting keeps the buffer in use until the hash is done, since the try closes
					// it right after.
					__Calculator.WaitForHashCalculation();
					left -= size;
				}
			}
		return new ProcessedFile(file[0], result, __Calculator.FinishSegment());
	}

	public ArrayList<ProcessedFile> FlushResults() {
		return TakeResults();
	}
}
