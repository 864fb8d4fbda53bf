/*
 * Compares a range of LBAs block by block. Each block is read from the worker's disk and from each
 * target, or is checked against a pattern buffer when there are no targets. Every mismatch or
 * failed read is recorded as a pair of target index and block. FlushResults groups these pairs by
 * target and reports the next LBA and the power cycles used so far. A failed read can trigger a
 * power cycle and a retry, and one counter limits the power cycles across all disks and blocks for
 * the whole run.
 */
package MeltaNix;

import DalmeTix.ATADeviceException;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.ReadWritable;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferWithoutResultComparer;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Pair;

import java.util.ArrayList;
import java.util.List;

//Compares a range of the disk with the target disks or with a pattern; a block that cannot be read is unmatched.
//A disk that fails a read is power-cycled and read again while the power cycles last.
public class CompareWorker extends Worker<Pair<Integer, Block>> {
	private final List<? extends ReadWritable> __Targets;
	private final long __StartLBA;
	private final long __EndLBA;
	private final CompareMethod __Method;
	private final String __Pattern;
	private final short __MaxPowerCycles;
	private final CopyBufferWithoutResultComparer __Comparer = new CopyBufferWithoutResultComparer();
	/**
	 * These fields are volatile so that a FlushResults caller sees the latest values written by
	 * Work.
	 */
	private volatile long __NextLBA;
	private volatile int __PowerCycles;

	public CompareWorker(ReadWritable disk, List<? extends ReadWritable> targets, long startLBA, long endLBA, short maxPowerCycles) {
		this(disk, targets, startLBA, endLBA, CompareMethod.Device, null, maxPowerCycles);
	}

	public CompareWorker(ReadWritable disk, long startLBA, long endLBA, CompareMethod method, String pattern, short maxPowerCycles) {
		// With no targets, every comparison is against the pattern and is filed under target 0.
		this(disk, List.of(), startLBA, endLBA, method, pattern, maxPowerCycles);
	}

	private CompareWorker(ReadWritable disk, List<? extends ReadWritable> targets, long startLBA, long endLBA, CompareMethod method,
			String pattern, short maxPowerCycles) {
		super("Compare", disk);
		__Targets = targets;
		__StartLBA = startLBA;
		__EndLBA = endLBA;
		__Method = method;
		__Pattern = pattern;
		__MaxPowerCycles = maxPowerCycles;
		__NextLBA = startLBA;
	}

	@Override
	protected void Work() throws ATADeviceException {
		int count = BlockSectors();
		try (CopyBuffer pattern = CopyBufferManager.Instance().Allocate(__Disk)) {
			// A fixed pattern is filled once per run, while LBA numbers are filled again for each
			// block in Compare.
			if (__Method == CompareMethod.Pattern)
				Helper.FillByteBufferWithPattern(pattern.Buffer(), __Pattern, count, __Disk.SectorSize());
			// LBA advances one block at a time. Starting at 0 with 256-sector blocks it goes 0,
			// 256, 512, and so on.
			for (long LBA = __StartLBA; LBA <= __EndLBA && !Stopped(); LBA += count) {
				Block block = BlockAt(LBA, __EndLBA, count);
				// An aborted read ends the run without advancing __NextLBA, so that block still
				// counts as not compared.
				if (!Compare(block, pattern))
					return;
				__NextLBA = block.NextAfterLastLBA();
			}
		}
	}

	//false when the read was aborted
	private boolean Compare(Block block, CopyBuffer pattern) throws ATADeviceException {
		try (CopyBuffer source = ReadWithPowerCycles(__Disk, block)) {
			if (source.DiskResult() == DiskResult.Aborted)
				return false;
			if (__Targets.isEmpty()) {
				if (__Method == CompareMethod.LBANumber)
					Helper.FillByteBufferWithLBANumber(pattern.Buffer(), block.LBA(), block.CountAsInt(), __Disk.SectorSize());
				AddUnmatched(0, block, source, pattern);
			}
			for (int i = 0; i < __Targets.size(); i++)
				try (CopyBuffer target = ReadWithPowerCycles(__Targets.get(i), block)) {
					if (target.DiskResult() == DiskResult.Aborted)
						return false;
					// If a target still fails after the allowed power cycles, null is passed, so
					// the whole block counts as unmatched.
					AddUnmatched(i, block, source, target.DiskResult() == DiskResult.Ok ? target : null);
				}
		}
		return true;
	}

	private void AddUnmatched(int target, Block block, CopyBuffer read, CopyBuffer expected) {
		// The whole block is unmatched when the source read failed or there is nothing to compare
		// against. Otherwise the comparer yields only the differing sub-blocks.
		Block[] unmatched = read.DiskResult() != DiskResult.Ok || expected == null ? new Block[] { block }
				: __Comparer.Compare(read, expected, block, __Disk.SectorSize()).UnmatchedBlocks();
		for (Block each : unmatched)
			AddResult(new Pair<>(target, each));
	}

	private CopyBuffer ReadWithPowerCycles(ReadWritable disk, Block block) throws ATADeviceException {
		while (true) {
			// The worker's own disk is read through Worker.Read, and targets are read in DMA mode.
			CopyBuffer buffer = disk == __Disk ? Read(block, TIMEOUT) : disk.Read(block, IOMode.DMA, TIMEOUT, false, false);
			DiskResult result = buffer.DiskResult();
			// A failed buffer is returned once the shared power-cycle count reaches the maximum.
			// With a maximum of 0, no power cycle is ever tried.
			if (result == DiskResult.Ok || result == DiskResult.Aborted || __PowerCycles >= __MaxPowerCycles)
				return buffer;
			// The failed buffer is released before the retry allocates another one.
			buffer.close();
			++__PowerCycles;
			// Power to that disk's GPIO line is switched off and on, and then the code waits for
			// the disk to report ready before reading again.
			GPIOMediator.Instance().SetPower(disk.Channel().GPIOIndex(), false);
			GPIOMediator.Instance().SetPower(disk.Channel().GPIOIndex(), true);
			disk.WaitRDY(TIMEOUT);
		}
	}

	//First: the next LBA to compare and the power cycles done; second: for each target, its unmatched blocks since the last flush
	public Pair<Long[], Object[]> FlushResults() {
		ArrayList<Pair<Integer, Block>> results = TakeResults();
		// There is at least one slot, so pattern results under index 0 have a place even with no
		// targets.
		Object[] unmatched = new Object[Math.max(__Targets.size(), 1)];
		for (int i = 0; i < unmatched.length; i++) {
			int target = i;
			unmatched[i] = results.stream().filter(result -> result.GetFirst() == target).map(Pair::GetSecond).toArray(Block[]::new);
		}
		// The power-cycle count is widened to long so it can share the Long array with the LBA.
		return new Pair<>(new Long[] { __NextLBA, (long) __PowerCycles }, unmatched);
	}
}
