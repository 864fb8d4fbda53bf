/*
 * Runs hashing on its own thread. A producer hands one CopyBuffer region at a time to Update, and
 * the run loop wakes on the update monitor and feeds that region into the shared Digest. It may
 * then return the buffer to CopyBufferManager, clears the buffer and the running flag, and wakes
 * anyone blocked in WaitForHashCalculation. Every method that reads or changes the digest first
 * waits for the region in progress to finish, so callers see a digest that includes every
 * submitted region. The thread must be started before Update is called, otherwise the next
 * WaitForHashCalculation blocks forever.
 */
package Hashing.Calculators;

import Common.TalvodorLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.TalvodorLogType;

import Hashing.Digest;
import Hashing.DigestState;
import Hashing.HashType;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseChecksumCalculator extends Thread
{
    /**
     * True from the moment Update hands over a buffer until the worker has finished it; waiters
     * and the run loop both key off this flag.
     */
    private final AtomicBoolean __IsRunning = new AtomicBoolean(false);
    private final Object __UpdateMonitor = new Object();
    private final Object __CurrentCalculationMonitor = new Object();
    private final HashType __Type;
    /**
     * A buffer is freed after hashing only when this flag and the per-call canFree flag are both
     * true.
     */
    protected boolean __AutoFreeCopyBufferAfterUpdate;

    protected boolean __FreeCurrentCopyBuffer;

    /**
     * Non-null only while a region is pending or being hashed; NotifyCurrentCalculationMonitor
     * clears it, and Update relies on that to reject a buffer handed over while another is still
     * held.
     */
    protected volatile CopyBuffer __CopyBuffer;

    protected volatile int __DataOffset;
    protected volatile int __DataSize;

    protected Digest __Digest;

    private volatile boolean __Stopped;
    private long __CurrentLba;

    protected BaseChecksumCalculator(int hashObjectIndex, HashType hashType)
    {
        this(hashObjectIndex, hashType, true);
    }

    protected BaseChecksumCalculator(int hashObjectIndex, HashType hashType, boolean autoFreeBufferAfterCalculation)
    {
        super("ChecksumCalculator " + hashObjectIndex + ": " + hashType);

        __AutoFreeCopyBufferAfterUpdate = autoFreeBufferAfterCalculation;
        if (hashType == null)
        {
            throw new IllegalArgumentException("hashType");
        }
        __Type = hashType;
        __Digest = new Digest(hashType);
    }

    private void NotifyUpdateMonitor()
    {
        synchronized (__UpdateMonitor)
        {
            __UpdateMonitor.notify();
        }
    }

    private void Log(HashType type, long lba, String logSubname, String s)
    {
        TalvodorLogger.Write(TalvodorLogType.Hashes, "%-7s [LBA] %11s %11s | %s", logSubname, lba, type, s);
    }

    private void Log(HashType type, String logSubname, String s)
    {
        TalvodorLogger.Write(TalvodorLogType.Hashes, "%-7s %11s | %s", logSubname, type, s);
    }

    private void Log(Throwable ex)
    {
        TalvodorLogger.WriteError(ex, TalvodorLogType.Hashes);
    }

    /**
     * Clears the buffer and the running flag under the same monitor that waiters use, so no waiter
     * can miss the wake-up between checking the flag and calling wait.
     */
    private void NotifyCurrentCalculationMonitor()
    {
        synchronized (__CurrentCalculationMonitor)
        {
            __CopyBuffer = null;
            __IsRunning.set(false);
            __CurrentCalculationMonitor.notifyAll();
        }
    }

    public boolean Stopped()
    {
        return __Stopped;
    }

    /**
     * Blocks until the worker has finished the current region. An interrupt does not end the wait:
     * it is remembered and raised again on the current thread afterwards, so the caller can still
     * see it.
     */
    public void WaitForHashCalculation()
    {
        boolean interrupted = false;
        synchronized (__CurrentCalculationMonitor)
        {
            while (__IsRunning.get())
            {
                try
                {
                    __CurrentCalculationMonitor.wait();
                } catch (InterruptedException ex)
                {
                    Log(ex);
                    interrupted = true;
                }
            }
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }

    public DigestState GetState()
    {
        WaitForHashCalculation();
        DigestState state = __Digest.GetState();
        Log(__Type, "GetState", state.toString());
        return state;
    }

    public String GetChecksum()
    {
        WaitForHashCalculation();
        String finalDigest = __Digest.GetFinalDigest();
        Log(__Type, "GetChecksum", finalDigest);
        return finalDigest;
    }

    public HashType GetHashtype()
    {
        return __Type;
    }

    public void SetFreeCopyBufferAfterCalculation(boolean free)
    {
        __AutoFreeCopyBufferAfterUpdate = free;
    }

    public void SetState(DigestState state)
    {
        if (state == null)
        {
            throw new IllegalArgumentException("state");
        }
        WaitForHashCalculation();
        __Digest.Resume(state);

        if (TalvodorLogger.IsLoggingNow(TalvodorLogType.Hashes))
        {
            Log(__Type, __CurrentLba, "[SetState]", __Digest.GetFinalDigest());
        }
    }

    protected void Reset()
    {
        WaitForHashCalculation();
        __Digest.Reset();
    }

    /**
     * Waiting first ensures the previous region is fully hashed and its buffer cleared. The fields
     * are then set, and the running flag raised, under the update monitor, so the worker sees a
     * complete set of values when it wakes.
     */
    protected void Update(CopyBuffer copyBuffer, int bufferOffset, int size, long lba, boolean canFree)
    {
        WaitForHashCalculation();

        if (copyBuffer == null)
        {
            throw new IllegalArgumentException("copyBuffer");
        }
        if (__CopyBuffer != null)
        {
            throw new UnsupportedOperationException("ChecksumCalculator.Update() attempt");
        }
        synchronized (__UpdateMonitor)
        {
            __CopyBuffer = copyBuffer;
            __FreeCurrentCopyBuffer = canFree;

            __DataSize = size;
            __DataOffset = bufferOffset;

            __CurrentLba = lba;

            __IsRunning.set(true);
            __UpdateMonitor.notify();
        }
    }

    /**
     * Hashes the region given by the offset and size fields. The buffer goes back to the manager
     * only when free is true and both free flags are set; for example, free=true with
     * canFree=false keeps the buffer.
     */
    protected void UpdateByteBuffer(boolean free)
    {
        __Digest.UpdateByteBuffer(__CopyBuffer.Buffer(), __DataOffset, __DataSize);
        if (free)
        {
            if (__FreeCurrentCopyBuffer && __AutoFreeCopyBufferAfterUpdate)
            {
                CopyBufferManager.Instance().Free(__CopyBuffer);
            }
        }
    }

    /**
     * Waits out the current region, then frees any buffer still held, releases waiters and wakes
     * the worker so that its wait loop sees the stop flag and returns.
     */
    public void Stop()
    {
        WaitForHashCalculation();
        __Stopped = true;
        if (__CopyBuffer != null)
        {
            CopyBufferManager.Instance().Free(__CopyBuffer);
        }

        NotifyCurrentCalculationMonitor();
        NotifyUpdateMonitor();
        if (TalvodorLogger.IsLoggingNow(TalvodorLogType.Hashes))
        {
            Log(__Type, __CurrentLba, "[CCSTOPPED]", __Digest.GetFinalDigest());
        }
    }

    @Override
    public void run()
    {
        try
        {
            while (!__Stopped)
            {
                try
                {
                    // The stop flag is checked both before and after waiting, so a Stop that
                    // arrives while the worker is idle ends the thread instead of leaving it
                    // waiting for another Update.
                    synchronized (__UpdateMonitor)
                    {
                        while (!__IsRunning.get())
                        {
                            if (__Stopped)
                            {
                                return;
                            }
                            __UpdateMonitor.wait();
                            if (__Stopped)
                            {
                                return;
                            }
                        }
                    }
                } catch (Throwable ex)
                {
                    Log(ex);
                }
                try
                {
                    // Even on continue the finally block below runs, so the running flag is still
                    // cleared and waiters are released.
                    if (__CopyBuffer == null)
                    {
                        continue;
                    }
                    UpdateByteBuffer(true);
                    if (TalvodorLogger.IsLoggingNow(TalvodorLogType.Hashes))
                    {
                        Log(__Type, __CurrentLba, "[UPD]", __Digest.GetFinalDigest());
                    }
                } catch (Throwable ex)
                {
                    // Failures while hashing are logged, and the loop keeps serving later regions.
                    this.Log(ex);
                } finally
                {
                    NotifyCurrentCalculationMonitor();
                }
            }
        } finally
        {
            // Releases any waiter when the thread exits, including through the early returns
            // above.
            NotifyCurrentCalculationMonitor();
        }
    }

}
