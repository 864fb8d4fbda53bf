package MeltaNix;

import DalmeTix.ATADeviceException;
import DalmeTix.ReadWritable;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import Hashing.CalculateHashContext;
import Hashing.ChecksumCollection;
import Hashing.DigestState;
import Hashing.HashType;
import Hashing.Calculators.BaseChecksumCalculator;
import Hashing.Calculators.LinearChecksumCalculator;
import Hashing.Calculators.SegmentChecksumCalculator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

//Hashes the segments sent, in their order: a linear hash over all of them for each algorithm of the context, and a hash of
//each segment with its first algorithm (its one segment index). A verification hashes only the segments.
public class HashWorker extends Worker<Object[]> {
	private final ArrayList<LinearChecksumCalculator> __Calculators = new ArrayList<>();
	private final SegmentChecksumCalculator __SegmentCalculator;
	private final ArrayDeque<Block> __Segments = new ArrayDeque<>();
	private final ArrayList<Block> __Unreadable = new ArrayList<>();
	private volatile boolean __BySegments;
	private volatile long __NextLBA;
	private int __Pending;

	public HashWorker(ReadWritable disk, CalculateHashContext context, boolean verification) {
		super(verification ? "Segmented hash verification" : "Calculate hash", disk);
		int index = 0;
		if (context.CalculateLinearHash() && !verification)
			for (HashType type : context.HashTypes())
				__Calculators.add(new LinearChecksumCalculator(context.Indexes()[index++], type));
		__BySegments = verification || context.CalculateBySegments();
		__SegmentCalculator = __BySegments ? new SegmentChecksumCalculator(context.Indexes()[index], context.HashTypes().iterator().next()) : null;
	}

	public void SendSegments(Queue<Block> segments, boolean isFinal) {
		synchronized (__Monitor) {
			__Pending += segments.size();
			Put(__Segments, segments, isFinal);
		}
	}

	public void AddSegment(long startLBA, long endLBA) {
		SendSegments(new ArrayDeque<>(List.of(new Block(startLBA, endLBA - startLBA + 1))), false);
	}

	@Override
	protected void Work() throws ATADeviceException {
		ArrayList<LinearChecksumCalculator> all = new ArrayList<>(__Calculators);
		if (__SegmentCalculator != null)
			all.add(__SegmentCalculator);
		all.forEach(Thread::start);
		try {
			for (Block segment; !Stopped() && (segment = Next(__Segments)) != null;) {
				if (!Hash(segment, all))
					return;
				synchronized (__Monitor) {
					--__Pending;
					__Monitor.notifyAll();
				}
			}
		} finally {
			all.forEach(BaseChecksumCalculator::Stop);
		}
	}

	//false when a read was aborted
	private boolean Hash(Block segment, List<LinearChecksumCalculator> calculators) throws ATADeviceException {
		int count = BlockSectors();
		for (long LBA = segment.LBA(); LBA <= segment.LastLBA() && !Stopped(); LBA += count) {
			Block block = BlockAt(LBA, segment.LastLBA(), count);
			try (CopyBuffer buffer = Read(block, TIMEOUT)) {
				if (buffer.DiskResult() == DiskResult.Aborted)
					return false;
				if (buffer.DiskResult() != DiskResult.Ok)
					synchronized (__Monitor) {
						__Unreadable.add(block);
					}
				for (LinearChecksumCalculator calculator : calculators)
					calculator.Update(buffer, 0, block.CountAsInt() * __Disk.SectorSize(), LBA, false);
				calculators.forEach(BaseChecksumCalculator::WaitForHashCalculation);
			}
			__NextLBA = block.NextAfterLastLBA();
		}
		if (__BySegments && !Stopped())
			AddResult(new Object[] { segment.LBA(), segment.Count(), __SegmentCalculator.FinishSegment() });
		return true;
	}

	//The linear checksums of the segments sent so far; the calculation goes on from the digests' saved state
	public ChecksumCollection Checksums() {
		Await(() -> __Pending == 0);
		ChecksumCollection result = new ChecksumCollection();
		for (LinearChecksumCalculator calculator : __Calculators)
			result.put(calculator.GetHashtype(), calculator.GetChecksum());
		return result;
	}

	//The saved state of each linear digest over the segments sent so far
	public DigestState[] States() {
		Await(() -> __Pending == 0);
		return __Calculators.stream().map(BaseChecksumCalculator::GetState).toArray(DigestState[]::new);
	}

	//The next LBA to hash and the blocks that could not be read (hashed as zeros) since the last flush
	public Object[] FlushResults() {
		synchronized (__Monitor) {
			Object[] result = { __NextLBA, __Unreadable.toArray(new Block[0]) };
			__Unreadable.clear();
			return result;
		}
	}

	//{LBA, count, checksum} of each segment hashed since the last flush; the final flush waits for the segments sent
	public Object[] FlushSegmentResults(boolean isFinalFlush) {
		if (isFinalFlush)
			Await(() -> __Pending == 0);
		return TakeResults().toArray();
	}

	public String NextSegmentChecksum() {
		Object[] segment = TakeResult();
		return segment == null ? null : (String) segment[2];
	}

	public void StopSegments() {
		__BySegments = false;
	}
}
