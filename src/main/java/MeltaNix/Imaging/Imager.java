/*
 * Runs one source's imaging on its own thread, with the PC client's commands finding it through a
 * static map filled by Apply and read by Of. Prepare must run before start, since run uses the
 * state, targets, calculators and artifact search that Prepare sets up. run goes through the
 * passes, ImagePass takes blocks from the remote map, and ImageBlock reads each one, writes it,
 * hashes it, measures its entropy and searches it for artifacts. Logs, segment hashes and entropy
 * build up in lists that the Flush methods take under each list's own lock. Pause, BeginStop and
 * Jump set flags that the imaging thread checks before each block.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ReadWritable;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.TalvodorLogger;

import Communication.CommunicationException;

import Hashing.Calculators.BaseChecksumCalculator;
import Hashing.Calculators.LinearChecksumCalculator;
import Hashing.Calculators.SegmentChecksumCalculator;
import Hashing.DigestState;
import Hashing.HashType;

import MeltaNix.Imaging.Artifacts.ArtifactsFacade;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The imaging of a source to its targets: each pass of the settings takes the next block from the imaging map, reads it
 * from the source (unreadable sectors in the settings' pattern), writes it to every target, hashes it, searches it for
 * artifacts and reports it processed. The PC client's commands reach the imaging of the source device they name.
 */
public class Imager extends Thread
{
    /**
     * Keyed by Arrays.toString of the source bytes, so two arrays with equal contents reach the
     * same imager.
     */
    private static final ConcurrentHashMap<String, Imager> __Imagers = new ConcurrentHashMap<>();

    private final Settings                              __Settings;
    private final Object                                __Monitor = new Object();
    private final ArrayList<String>                     __Logs = new ArrayList<>();
    private final ArrayList<Object[]>                   __HashSegments = new ArrayList<>();
    private final ArrayList<Object[]>                   __Entropy = new ArrayList<>();
    private final ArrayList<LinearChecksumCalculator>   __Calculators = new ArrayList<>();
    private RemoteImager                                __Remote;
    private ReadWritable                                __Source;
    private ReadWritable[]                              __Targets;
    private ImagerState                                 __State;
    private ArtifactsFacade                             __Artifacts;
    private SegmentChecksumCalculator                   __SegmentCalculator;
    private int                                         __SectorSize;
    private long                                        __NextHashLba;
    private volatile long                               __ProcessedSectors;
    private volatile long                               __StartTime;
    private final AtomicLong                            __JumpLba = new AtomicLong(-1);
    private volatile boolean                            __Paused;
    private volatile boolean                            __Stopped;
    private volatile boolean                            __StopArtifacts;

    public Imager(Settings settings)
    {
        super("Imaging");
        __Settings = settings;
    }

    public static void Apply(byte[] source, Settings settings)
    {
        // A later Apply for the same source replaces the map's entry with a new, unprepared
        // imager.
        __Imagers.put(Arrays.toString(source), new Imager(settings));
    }

    public static Imager Of(byte[] source)
    {
        Imager imager = __Imagers.get(Arrays.toString(source));
        if (imager == null)
            throw new IllegalStateException("No imaging settings for the source " + Arrays.toString(source));
        return imager;
    }

    /**
     * Copies from the packet's position to its limit and leaves the position at the limit.
     */
    static byte[] Bytes(ByteBuffer packet)
    {
        byte[] bytes = new byte[packet.remaining()];
        packet.get(bytes);
        return bytes;
    }

    static ArtifactsFacade CreateArtifacts(Settings settings, int sectorSize) throws Exception
    {
        return new ArtifactsFacade(settings.GetArtifactRegex(), settings.GetArtifactSOMRegex(), settings.GetArtifactKeywords(),
            settings.GetKeywordsEncoding(), settings.GetArtifactExif(), sectorSize);
    }

    /**
     * Copy and clear happen under the list's own lock, the one its adders hold, so a record added
     * meanwhile lands in this take or the next and is never lost.
     */
    private static <T> ArrayList<T> Take(ArrayList<T> list)
    {
        synchronized (list)
        {
            ArrayList<T> taken = new ArrayList<>(list);
            list.clear();
            return taken;
        }
    }

    private void Log(String record)
    {
        synchronized (__Logs)
        {
            __Logs.add(record);
        }
    }

    /**
     * The source, the targets, the artifact search and the hashes (resumed from the settings' states) of the imaging
     * that the remote imager's map leads.
     */
    public void Prepare(RemoteImager remote, ATAController[] controllers) throws Exception
    {
        __Remote = remote;
        __Source = ImagingHelper.GetSource(controllers, __Settings);
        __Targets = ImagingHelper.GetTargets(controllers, __Settings, remote);
        __SectorSize = __Source.SectorSize();
        __State = remote.CreateImagerState(__SectorSize);
        __Artifacts = CreateArtifacts(__Settings, __SectorSize);
        // Numbers the calculators in order: with two hash types, the linear ones get 0 and 1 and
        // the segment calculator gets 2.
        int index = 0;
        if (__Settings.HashLinear())
            for (HashType type : __Settings.GetHashTypeEnumSet())
                __Calculators.add(new LinearChecksumCalculator(index++, type));
        if (__Settings.HashMultipleSegments() && __Settings.IsHashingEnabled())
        {
            // Only the first hash type is used for segments; being in __Calculators, the segment
            // calculator is started, fed and stopped with the linear ones.
            __SegmentCalculator = new SegmentChecksumCalculator(index, __Settings.GetHashTypeEnumSet().iterator().next());
            __Calculators.add(__SegmentCalculator);
        }
        __NextHashLba = __Settings.StartLba();
        if (__Settings.IsImagingResumed())
        {
            // A resumed imaging goes on hashing right after the last hashed sector.
            __NextHashLba = __Settings.LastHashedSector() + 1;
            byte[][] states = { __Settings.FirstChecksumState(), __Settings.SecondChecksumState() };
            // Saved states go to the calculators by position, at most two, and a null state leaves
            // that calculator fresh.
            for (int i = 0; i < Math.min(states.length, __Calculators.size()); ++i)
                if (states[i] != null)
                    __Calculators.get(i).SetState(new DigestState(__Calculators.get(i).GetHashtype(), states[i], states[i].length));
        }
    }

    @Override
    public void run()
    {
        // The start of the time that SpeedStats reports.
        __StartTime = System.currentTimeMillis();
        // The calculators are threads; the finally block stops every one, however the passes end.
        __Calculators.forEach(Thread::start);
        try
        {
            Pass[] passes = __Settings.Passes();
            // A resumed imaging begins at the settings' current pass; a stop is checked between
            // passes as well.
            for (int pass = __Settings.CurrentPass(); pass < passes.length && !__Stopped; ++pass)
            {
                // A true result from BeginPass is reported to the client as a direction change.
                if (__State.BeginPass(pass, passes[pass], __Settings.StartLba(), __Settings.EndLba()))
                    __Remote.OnDirectionChanged(__State.IsReverseDirection(), __State.GetLastBlockBeforeDirectionChange());
                __Remote.OnProceedToNextPass(__State);
                ImagePass();
                // The next pass begins only when the client has the last block of this one
                // processed.
                __Remote.WaitLastBlockProcessed();
            }
        }
        catch (Exception ex)
        {
            // Any exception ends all passes; it goes to the logger and to the logs the client
            // flushes.
            TalvodorLogger.Write(ex);
            Log("Imaging ended: " + ex);
        }
        finally
        {
            __Calculators.forEach(BaseChecksumCalculator::Stop);
            // The checksums are read only after Stop; for example with __NextHashLba 1000 the log
            // reads "to LBA 999".
            for (LinearChecksumCalculator calculator : __Calculators)
                if (calculator != __SegmentCalculator)
                    Log(calculator.GetHashtype() + " " + calculator.GetChecksum() + " to LBA " + (__NextHashLba - 1));
            try
            {
                __Artifacts.close();
            }
            catch (Exception ex)
            {
                TalvodorLogger.Write(ex);
            }
            // Reached on every ending, including a stop or an exception.
            __Remote.ImagingFinished(null);
        }
    }

    private void ImagePass() throws Exception
    {
        boolean reverse = __State.IsReverseDirection();
        Block cursor = __State.Cursor();
        // Blocks while paused; a true result means stopped and ends the pass.
        while (!AwaitResumeOrStop())
        {
            // getAndSet consumes a requested jump once; a second Jump before this point replaces
            // the first.
            long jumpLba = __JumpLba.getAndSet(-1);
            if (jumpLba >= 0)
                cursor = Jump(cursor, reverse, jumpLba);
            Block block = __Remote.FindNextBlock(cursor, reverse);
            // No block left in the map for this pass.
            if (block == null)
                return;
            DiskResult result = ImageBlock(block);
            if (result == null)
            {
                // Setting the flag also ends the pass loop in run, so no later pass begins.
                __Stopped = true;
                return;
            }
            cursor = ImagerState.GetNextCursor(block, cursor.Count(), reverse);
            // After errors, a forward jump lands JumpSectors past the cursor's start and a reverse
            // jump JumpSectors before its end: forward from 5000 with 1000 gives 6000.
            if (ActOnErrors(result == DiskResult.Ok))
                cursor = Jump(cursor, reverse, reverse ? cursor.NextAfterLastLBA() - __State.JumpSectors() : cursor.LBA() + __State.JumpSectors());
            __State.SetCursor(cursor);
        }
    }

    private boolean AwaitResumeOrStop() throws InterruptedException
    {
        synchronized (__Monitor)
        {
            while (__Paused && !__Stopped)
                __Monitor.wait();
            // Reports a stop even when the imaging was never paused.
            return __Stopped;
        }
    }

    private Block Jump(Block cursor, boolean reverse, long toLba)
    {
        // The jump is reported from the cursor's end when reverse and from its start when forward.
        long fromLba = reverse ? cursor.NextAfterLastLBA() : cursor.LBA();
        Log("Jump from " + fromLba + " to " + toLba);
        __Remote.OnJump(fromLba, toLba);
        // The new cursor is built from an empty block at the target LBA, keeping the cursor's
        // count.
        return ImagerState.GetNextCursor(new Block(toLba, 0), cursor.Count(), reverse);
    }

    //The block's read result; null when a target's write failed and the imaging is not to go on without it
    private DiskResult ImageBlock(Block block) throws Exception
    {
        long start = System.nanoTime();
        try (CopyBuffer buffer = __Source.Read(block, __State.IoMode(), __State.Timeout(), __Settings.UseReadLong(), false))
        {
            // Milliseconds of the read alone, before filling, writing or hashing.
            long time = (System.nanoTime() - start) / 1000000;
            DiskResult result = buffer.DiskResult();
            boolean fill = result != DiskResult.Ok && __Settings.FillWithUnreadablePattern();
            if (result != DiskResult.Ok)
                Log("Read " + result + ": " + block);
            if (fill)
                Helper.FillByteBufferWithPattern(buffer.Buffer(), __Settings.UnreadablePattern(), block.CountAsInt(), __SectorSize);
            // The search runs alongside the write and hash and is joined below, before the try
            // block closes the buffer that it reads.
            Future<?> search = __StopArtifacts ? null : __Artifacts.Feed(buffer.Buffer(), block, block.LastLBA() >= __Settings.EndLba());
            // A failed read with no pattern to fill is not written and counts as written; a filled
            // one is written like good data.
            boolean written = (result != DiskResult.Ok && !fill) || Write(block, buffer);
            // Unreadable blocks reach Hash too, which decides whether they end the hash.
            Hash(block, buffer, result);
            if (__Settings.CalculateEntropy())
                CalculateEntropy(block, buffer.Buffer());
            if (search != null)
                search.get();
            // Returning here keeps the block from being reported processed or counted.
            if (!written)
                return null;
            __Remote.BlockProcessed(result, block, false, time);
            __ProcessedSectors += block.Count();
            return result;
        }
    }

    //false when a target's write failed and the PC client does not go on without it
    private boolean Write(Block block, CopyBuffer buffer) throws CommunicationException
    {
        DiskResult[] results = new DiskResult[__Targets.length];
        boolean remote = false;
        for (int i = 0; i < __Targets.length; ++i)
        {
            // Starts every slot as Aborted; a dropped target's Aborted result is ignored by the
            // failure check below.
            results[i] = DiskResult.Aborted;
            if (__Targets[i] == null)
                continue;
            remote |= __Targets[i] instanceof RemoteTarget;
            try
            {
                results[i] = __Targets[i].Write(buffer, block.LBA(), block.CountAsInt(), __State.Timeout()).DiskResult();
            }
            catch (ATADeviceException | IOException ex)
            {
                TalvodorLogger.Write(ex);
                results[i] = DiskResult.Error;
            }
        }
        if (remote)
        {
            DiskResult[] remoteResults = __Remote.WriteRemoteTargets(block);
            // The client's answers fill the RemoteTarget slots in array order: the r-th answer
            // goes to the r-th remote target.
            for (int i = 0, r = 0; i < __Targets.length; ++i)
                if (__Targets[i] instanceof RemoteTarget)
                    results[i] = remoteResults[r++];
        }
        boolean failed = false;
        for (int i = 0; i < __Targets.length; ++i)
            failed |= __Targets[i] != null && results[i] != DiskResult.Ok;
        if (!failed)
            return true;
        Log("Write " + Arrays.toString(results) + ": " + block);
        // The client decides; false stops the imaging.
        if (!__Remote.WriteErrorAskForContinuation(block, results))
            return false;
        for (int i = 0; i < __Targets.length; ++i)
            if (results[i] != DiskResult.Ok)
                __Targets[i] = null;
        return true;
    }

    //The settings' actions on so many consecutive read errors; true when the imaging is to jump
    private boolean ActOnErrors(boolean ok)
    {
        // The consecutive error count after this result, zero after a good read.
        int errors = __State.CountReadResult(ok);
        boolean jump = false;
        for (Action action : Action.values())
        {
            int count = __Settings.ErrorActionValue(action);
            // An action fires on each multiple of its count: a count of 5 fires at 5, 10 and 15
            // errors; zero or less turns it off.
            if (errors == 0 || count <= 0 || errors % count != 0)
                continue;
            Log(action + " after " + errors + " consecutive errors");
            if (action == Action.Reset)
            {
                __Source.Reset();
                __State.CountReset();
            }
            else if (action == Action.PowerCycle && __State.ConsecutivePowerCycles() < __Settings.MaxConsecutivePowerCycles())
            {
                __Source.SetPower(false);
                __Source.SetPower(true);
                __Source.WaitRDY(__Settings.GlobalWaitReadyTimeout());
                __State.CountPowerCycle();
            }
            // Actions are checked in enum order, so on one error a reset comes before a power
            // cycle, and either before the jump.
            jump |= action == Action.Jump;
        }
        return jump;
    }

    //The linear hashes go on over the blocks that follow the hashed sectors up to the hash end, the segments' hash cut
    //at each segment's end; an unreadable block ends them when the settings say so
    private void Hash(Block block, CopyBuffer buffer, DiskResult result)
    {
        // Only a block starting exactly at the next hash LBA extends the hash, so blocks out of
        // order, as in reverse passes or after jumps, are skipped and the hash waits for the gap.
        if (__Calculators.isEmpty() || block.LBA() != __NextHashLba || block.LBA() > __Settings.HashEndLba())
            return;
        if (result != DiskResult.Ok && __Settings.StopHashingOnFirstError())
        {
            // Pulling the hash end to before this block stops hashing for all later blocks.
            __Settings.SetHashEndLba(block.LBA() - 1);
            return;
        }
        long segment = __Settings.HashSegmentSize();
        long end = Math.min(block.LastLBA(), __Settings.HashEndLba());
        for (long lba = block.LBA(); lba <= end; lba = __NextHashLba)
        {
            // Segments align to the start LBA: with start 0, size 1000 and block 1800..2199, the
            // first piece is 1800..1999 and closes segment 1000..1999, the second 2000..2199 stays
            // open.
            long segmentStart = __SegmentCalculator == null ? lba : lba - (lba - __Settings.StartLba()) % segment;
            long pieceEnd = __SegmentCalculator == null ? end : Math.min(end, segmentStart + segment - 1);
            for (LinearChecksumCalculator calculator : __Calculators)
                calculator.Update(buffer, (int) (lba - block.LBA()) * __SectorSize, (int) (pieceEnd - lba + 1) * __SectorSize, lba, false);
            // Every calculator finishes the piece before the next one, so a segment's checksum
            // holds only its own sectors.
            __Calculators.forEach(BaseChecksumCalculator::WaitForHashCalculation);
            __NextHashLba = pieceEnd + 1;
            // A segment also closes at the hash end, so the last one may be shorter.
            if (__SegmentCalculator != null && (pieceEnd == segmentStart + segment - 1 || pieceEnd == __Settings.HashEndLba()))
                synchronized (__HashSegments)
                {
                    __HashSegments.add(new Object[] { segmentStart, pieceEnd - segmentStart + 1, __SegmentCalculator.FinishSegment() });
                }
        }
    }

    //The block's Shannon entropy, in bits per byte
    private void CalculateEntropy(Block block, ByteBuffer data)
    {
        // Counts byte values over the block's data from index zero; the natural log ratio gives
        // bits, so one repeated byte gives 0 and all 256 values equally often give 8.
        int size = block.CountAsInt() * __SectorSize;
        int[] counts = new int[256];
        for (int i = 0; i < size; ++i)
            ++counts[data.get(i) & 0xFF];
        double entropy = 0;
        for (int count : counts)
            if (count > 0)
                entropy -= (double) count / size * Math.log((double) count / size) / Math.log(2);
        synchronized (__Entropy)
        {
            __Entropy.add(new Object[] { block.LBA(), block.Count(), entropy });
        }
    }

    public void Pause(boolean pause)
    {
        synchronized (__Monitor)
        {
            __Paused = pause;
            // Wakes the imaging thread waiting in AwaitResumeOrStop so a resume takes effect at
            // once.
            __Monitor.notifyAll();
        }
    }

    //The imaging ends after its current block; a growing image file stops filling its gap
    public void BeginStop()
    {
        synchronized (__Monitor)
        {
            __Stopped = true;
            // Wakes a paused imaging so that it sees the stop.
            __Monitor.notifyAll();
        }
        for (ReadWritable target : __Targets)
            if (target instanceof ExFatImageFileTarget)
                ((ExFatImageFileTarget) target).TerminateWrite();
    }

    public void Jump(long lba)
    {
        // Taken by ImagePass before its next block.
        __JumpLba.set(lba);
    }

    public void StopArtifacts()
    {
        // Blocks after this one are not fed; a search already begun is still awaited.
        __StopArtifacts = true;
    }

    public String[] FlushLogs()
    {
        return Take(__Logs).toArray(new String[0]);
    }

    //The oldest packet of artifacts found: their count, then the records
    public byte[] FlushArtifacts()
    {
        return Bytes(__Artifacts.Flush());
    }

    //{LBA, count, checksum} of each segment hashed since the last flush
    public Object[] FlushHashSegments()
    {
        return Take(__HashSegments).toArray();
    }

    //{LBA, count, entropy} of each block imaged since the last flush
    public Object[] FlushEntropy()
    {
        return Take(__Entropy).toArray();
    }

    //The sectors imaged and the milliseconds since the start
    public long[] SpeedStats()
    {
        // Milliseconds since run began, as set at its start.
        return new long[] { __ProcessedSectors, System.currentTimeMillis() - __StartTime };
    }
}
