/*
 * Process-wide singleton that holds the drives mediator and the Ethernet router and maps client
 * requests onto workers. A client thread first selects a device with SetCurrentReadWritable; each
 * Start method then builds a worker on that device and passes it to Worker.Start, and later send,
 * flush, suspend and stop calls reach the same worker through Worker.Of by device and worker
 * class. Every device call goes through Current, which checks the thread's device against the
 * mediator's current one. Initialize must run before calls that use the mediator or router.
 */
package MeltaNix;

import DalmeTix.ATADisk;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.ReadWritable;

import Common.ATAResultWithData;
import Common.Block;
import Common.BlockWithData;
import Common.DiskResultWithData;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Pair;
import Common.ProcessedFile;

import Communication.Tcp.TcpCommunicationException;

import Hashing.CalculateHashContext;
import Hashing.ChecksumCollection;
import Hashing.DigestState;

import common.NamedThreadFactory;

import quareLio.DSEthernetRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

//The unit's core: the drives mediator and the Ethernet router it serves, and the workers on the device that each
//client thread has selected
public class UnitCore {
	private static final UnitCore __Instance = new UnitCore();

	/**
	 * Threads are created on demand and reused when idle; each RunAsync task runs on one of them
	 * and its Future is returned.
	 */
	private final ExecutorService __Executor = Executors.newCachedThreadPool(new NamedThreadFactory("UnitCore", Executors.defaultThreadFactory()));
	/**
	 * Per thread, so each client thread keeps its own device; a thread that never set one reads
	 * null here and Current refuses it.
	 */
	private final ThreadLocal<ReadWritable> __CurrentReadWritable = new ThreadLocal<>();
	private volatile byte __CurrentClientDevice;
	/**
	 * Both fields are volatile so what Initialize and Stop write is seen by client threads without
	 * locking.
	 */
	private volatile DrivesMediator __Mediator;
	private volatile DSEthernetRouter __Router;

	public static UnitCore Instance() {
		return __Instance;
	}

	/**
	 * The mediator is stored and made the GPIO event handler before the router starts; the router
	 * field is set only after Start returns, so if Start throws, IsInitialized stays false.
	 */
	public void Initialize(DrivesMediator mediator, DSEthernetRouter router) throws TcpCommunicationException {
		__Mediator = mediator;
		GPIOMediator.Instance().SetEventHandler(mediator);
		router.Start();
		__Router = router;
	}

	/**
	 * Reflects the router only: Stop clears it, so this is false again after Stop while the
	 * mediator stays set.
	 */
	public boolean IsInitialized() {
		return __Router != null;
	}

	public int ControllerCount() {
		return __Mediator.GetControllers().length;
	}

	public void Stop() {
		__Router.Stop();
		__Router = null;
		GPIOMediator.Instance().SetEventHandler(null);
	}

	public DrivesMediator Mediator() {
		return __Mediator;
	}

	public <T> Future<T> RunAsync(Callable<T> task) {
		return __Executor.submit(task);
	}

	public void SetCurrentReadWritable(ReadWritable device) {
		__CurrentReadWritable.set(device);
	}

	public void SetCurrentClientDevice(byte deviceIndex) {
		__CurrentClientDevice = deviceIndex;
	}

	//the device the mediator has selected for this thread, when it is one that reads and writes
	private ReadWritable Current() {
		final ReadWritable device = __CurrentReadWritable.get();
		// Identity check: the stored object must be the very device the mediator has selected now;
		// e.g. a thread that set disk A after the mediator switched to disk B is refused.
		if (device == null || device != __Mediator.CurrentDevice())
			throw new IllegalArgumentException("Current device is not readable and writable");
		return device;
	}

	public BlockWithData GetLastSectorForHexViewer() {
		return Worker.LastSector(Current());
	}

	/**
	 * startLBA and endLBA are unboxed for MediaScanWorker's long parameters, so a null bound
	 * throws NullPointerException here.
	 */
	public void MediaScanStart(Long startLBA, Long endLBA, MediaScanType type, int timeout) {
		Worker.Start(new MediaScanWorker(Current(), startLBA, endLBA, type, timeout));
	}

	public ATAResultWithData[] MediaScanFlushResults() {
		return Worker.Of(Current(), MediaScanWorker.class).FlushResults();
	}

	/**
	 * The two stop calls differ only in the flag passed to Worker.Stop.
	 */
	public void StopWorker() {
		Worker.Stop(Current(), false);
	}

	public void StopWorkerInternal() {
		Worker.Stop(Current(), true);
	}

	public void StartDisksComparing(List<ATADisk> targets, long startLBA, long endLBA, short maxPowerCycles) {
		Worker.Start(new CompareWorker(Current(), targets, startLBA, endLBA, maxPowerCycles));
	}

	/**
	 * Same CompareWorker type as above, built with a compare method and pattern instead of target
	 * disks, so both kinds share FlushComparingResults.
	 */
	public void StartComparingWithPattern(long startLBA, long endLBA, CompareMethod method, String pattern, short maxPowerCycles) {
		Worker.Start(new CompareWorker(Current(), startLBA, endLBA, method, pattern, maxPowerCycles));
	}

	public Pair<Long[], Object[]> FlushComparingResults() {
		return Worker.Of(Current(), CompareWorker.class).FlushResults();
	}

	public void StartCalculateHash(CalculateHashContext context) {
		Worker.Start(new HashWorker(Current(), context, false));
	}

	/**
	 * Passing true instead of false is the only difference from StartCalculateHash; the segment
	 * calls below then feed and drain that HashWorker.
	 */
	public void StartSegmentedHashVerification(CalculateHashContext context) {
		Worker.Start(new HashWorker(Current(), context, true));
	}

	public void SendBlockOfSegments(Queue<Block> segments, boolean isFinal) {
		Worker.Of(Current(), HashWorker.class).SendSegments(segments, isFinal);
	}

	public void AddSegmentToVerify(long startLBA, long endLBA) {
		Worker.Of(Current(), HashWorker.class).AddSegment(startLBA, endLBA);
	}

	public ChecksumCollection GetCalculateHashChecksum() {
		return Worker.Of(Current(), HashWorker.class).Checksums();
	}

	public DigestState[] GetChecksumCalculationState() {
		return Worker.Of(Current(), HashWorker.class).States();
	}

	public Object[] FlushCalculateHashResults() {
		return Worker.Of(Current(), HashWorker.class).FlushResults();
	}

	public Object[] FlushSegmentedCalculateHashResults(boolean isFinalFlush) {
		return Worker.Of(Current(), HashWorker.class).FlushSegmentResults(isFinalFlush);
	}

	public void StopSegmentedCaclulateHash() {
		Worker.Of(Current(), HashWorker.class).StopSegments();
	}

	public String GetVerifyingSegmentChecksum() {
		return Worker.Of(Current(), HashWorker.class).NextSegmentChecksum();
	}

	public void StartWriteWorker() {
		Worker.Start(new WriteWorker(Current()));
	}

	/**
	 * LBCount is narrowed to int inside WriteWorker.Put.
	 */
	public void PutBlockInWritingQueue(long LBA, long LBCount, byte[] data) {
		Worker.Of(Current(), WriteWorker.class).Put(LBA, LBCount, data);
	}

	public DiskResultWithData[] FlushWritingResults() {
		return Worker.Of(Current(), WriteWorker.class).FlushResults();
	}

	public void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern) {
		Worker.Start(new FillEraser(Current(), startLBA, endLBA, type, pattern));
	}

	public DiskResultWithData[] FlushFillEraserResults() {
		return Worker.Of(Current(), FillEraser.class).FlushResults();
	}

	public void StartProcessWithFiles(int index, ProcessWithFilesType type, int[] settings) {
		Worker.Start(new FilesProcessor(Current(), index, type, settings));
	}

	/**
	 * Ranges go to the FilesProcessor started by StartProcessWithFiles on the same device.
	 */
	public void SendFileRangesToProcess(ArrayList<Long[]> ranges) {
		Worker.Of(Current(), FilesProcessor.class).Send(ranges);
	}

	public void SuspendProcessWithFiles() {
		Worker.Of(Current(), FilesProcessor.class).Suspend();
	}

	public void ResumeProcessWithFiles() {
		Worker.Of(Current(), FilesProcessor.class).Resume();
	}

	public ArrayList<ProcessedFile> FlushFilesProcess() {
		return Worker.Of(Current(), FilesProcessor.class).FlushResults();
	}
}
