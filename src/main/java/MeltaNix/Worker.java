package MeltaNix;

import DalmeTix.ATADeviceException;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWritable;

import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import Common.TalvodorLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

//A long-running job of UnitCore on one device, on its own thread; its results wait there until the client flushes them
public abstract class Worker<R> extends Thread {
	protected static final int TIMEOUT = 20000;
	/**
	 * One worker per device at most: Start puts the new worker under its disk, so a later Start
	 * replaces an earlier one.
	 */
	private static final ConcurrentHashMap<ReadWritable, Worker<?>> __Workers = new ConcurrentHashMap<>();

	protected final ReadWritable __Disk;
	protected final Object __Monitor = new Object();
	private final ArrayDeque<R> __Results = new ArrayDeque<>();
	private volatile boolean __Stopped;
	private volatile boolean __InputEnded;
	private volatile BlockWithData __LastSector;
	private volatile Throwable __Error;

	protected Worker(String name, ReadWritable disk) {
		super(name);
		__Disk = disk;
	}

	public static void Start(Worker<?> worker) {
		// The device's earlier worker, if any, is removed, stopped and joined before the new one
		// is registered, so a disk never has two worker threads at once.
		Stop(worker.__Disk, false);
		__Workers.put(worker.__Disk, worker);
		worker.start();
	}

	//keepResults: the worker stays for a last flush (StopWorkerInternal), else it goes with its results (StopWorker)
	public static void Stop(ReadWritable disk, boolean keepResults) {
		Worker<?> worker = keepResults ? __Workers.get(disk) : __Workers.remove(disk);
		if (worker == null)
			return;
		// Stopped is set before the signal, so a thread woken in Await sees it and leaves its
		// loop.
		worker.__Stopped = true;
		worker.Signal();
		try {
			worker.join();
		} catch (InterruptedException ex) {
			// The join is given up, but the interrupt flag is restored for the caller.
			Thread.currentThread().interrupt();
		}
	}

	public static <W extends Worker<?>> W Of(ReadWritable disk, Class<W> type) {
		Worker<?> worker = __Workers.get(disk);
		if (!type.isInstance(worker))
			throw new IllegalStateException(type.getSimpleName() + " is not started on the current device");
		// A failed worker is still handed out while it holds results, so results gathered before
		// the failure can be flushed; only after that does the error surface.
		if (worker.__Error != null && worker.__Results.isEmpty())
			throw new IllegalStateException(type.getSimpleName() + " ended: " + worker.__Error, worker.__Error);
		return type.cast(worker);
	}

	public static BlockWithData LastSector(ReadWritable disk) {
		Worker<?> worker = __Workers.get(disk);
		return worker == null ? null : worker.__LastSector;
	}

	protected abstract void Work() throws Exception;

	@Override
	public final void run() {
		try {
			Work();
		} catch (Throwable ex) {
			TalvodorLogger.Write(ex);
			__Error = ex;
		} finally {
			// In the finally block, so waiters in Await are woken however Work ended, normally or
			// by a throw.
			Signal();
		}
	}

	protected final boolean Stopped() {
		return __Stopped;
	}

	protected final void Signal() {
		synchronized (__Monitor) {
			__Monitor.notifyAll();
		}
	}

	//Until the condition (checked under __Monitor) holds, the worker is stopped or its thread has ended
	protected final void Await(BooleanSupplier condition) {
		synchronized (__Monitor) {
			try {
				// isAlive is the worker's own thread, so a client waiting in TakeResult does not
				// wait on a worker that has already ended.
				while (!condition.getAsBoolean() && !__Stopped && isAlive())
					__Monitor.wait();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	protected final <T> void Put(Queue<T> queue, Collection<? extends T> items, boolean last) {
		synchronized (__Monitor) {
			queue.addAll(items);
			// Or-assigned, so once the input has ended, a later Put with last false cannot reopen
			// it.
			__InputEnded |= last;
			__Monitor.notifyAll();
		}
	}

	//null once the queue is empty and the input has ended or the worker is stopped
	protected final <T> T Next(Queue<T> queue) {
		// Wakes on input end as well as on an item; the poll then gives null on an empty queue,
		// which tells the worker to finish.
		Await(() -> !queue.isEmpty() || __InputEnded);
		synchronized (__Monitor) {
			return queue.poll();
		}
	}

	protected final void AddResult(R result) {
		synchronized (__Monitor) {
			__Results.add(result);
			__Monitor.notifyAll();
		}
	}

	protected final ArrayList<R> TakeResults() {
		synchronized (__Monitor) {
			// Copied and cleared under one lock, so a result added meanwhile goes to either this
			// flush or the next, never to both or neither.
			ArrayList<R> results = new ArrayList<>(__Results);
			__Results.clear();
			return results;
		}
	}

	protected final R TakeResult() {
		Await(() -> !__Results.isEmpty());
		synchronized (__Monitor) {
			return __Results.poll();
		}
	}

	protected final int BlockSectors() {
		// A block fills one copy buffer: a disk with 4096-byte sectors gets one eighth as many
		// sectors per block as one with 512-byte sectors.
		return CopyBufferManager.BUFFER_SIZE / __Disk.SectorSize();
	}

	protected static Block BlockAt(long LBA, long lastLBA, int maxCount) {
		// Clamped to the end of the range: LBA 1000, lastLBA 1009 and maxCount 128 give a block of
		// 10 sectors.
		return new Block(LBA, Math.min(maxCount, lastLBA - LBA + 1));
	}

	//A block that could not be read reads as zeros; the last sector read is kept for the hex viewer
	protected final CopyBuffer Read(Block block, int timeout) throws ATADeviceException {
		CopyBuffer buffer = __Disk.Read(block, IOMode.DMA, timeout, false, false);
		int sectorSize = __Disk.SectorSize();
		if (buffer.DiskResult() != DiskResult.Ok) {
			// The whole block is zeroed, and __LastSector keeps the last sector read without
			// error.
			buffer.Fill(0, block.CountAsInt() * sectorSize, (byte) 0);
			return buffer;
		}
		byte[] sector = new byte[sectorSize];
		// Offset of the block's last sector: 8 sectors of 512 bytes start it at byte 3584.
		buffer.Buffer().get((block.CountAsInt() - 1) * sectorSize, sector);
		__LastSector = new BlockWithData(block.LastLBA(), 1, sector);
		return buffer;
	}
}
