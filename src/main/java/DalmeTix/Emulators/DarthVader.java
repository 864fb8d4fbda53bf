/*
 * Simulates bad sectors on ATA channels for testing. Each activated channel gets an instance
 * holding sector ranges that fail reads, and optionally writes, with an error or a timeout after a
 * configured delay. Activate registers the instance under the channel's port type, Destroy
 * installs ranges, Restore clears them and Deactivate drops the instance. The three GetDestruction
 * entry points look up the instance, test for overlap, sleep for the delay and turn the outcome
 * into an int code, an ATAResultWithData or a Result. On a channel that is not active, Destroy
 * does nothing and every check reports success.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DarthVader {
    
    /**
     * Each row is an inclusive start and end sector. The three arrays below are read with the same
     * index i, so each needs at least as many entries as this one.
     */
    private long[][] __Ranges = new long[0][2];
    private long[] __Timeouts = new long[0];
    private boolean[] __WriteErrorModifiers = new boolean[0];
    private boolean[] __TimeoutModifiers = new boolean[0];
    /**
     * This lock is static, so one monitor guards the range arrays of every channel's instance.
     */
    private static final Object __RangesMonitor = new Object ();
    
    /**
     * The map is keyed by port type and then by channel. The static block creates an empty
     * concurrent map for every PortCommutation value.
     */
    private static final Map<PortCommutation, Map<ATAChannel, DarthVader>> __BadEmulators;
    
    static {
        
        Map<PortCommutation, Map<ATAChannel, DarthVader>> badEmulators = new HashMap<> ();
        
        for (PortCommutation portType : PortCommutation.values())
            badEmulators.put(portType, new ConcurrentHashMap<> ());
        
        __BadEmulators = badEmulators;
    }
    
    /**
     * Sleeps for the matched range's delay to mimic a slow drive before returning. If interrupted,
     * it restores the thread's interrupt flag and still returns the result.
     */
    private static Result GetDestructionStatus (DarthVader badEmulator, long lba, int count, boolean isReading) {
        
        Result result = badEmulator.IsDestroyed(lba, count, isReading);
        
        Long timeout = result.ElapsedTimeInMs();
        
        try {
            if (timeout > 0)
                Thread.sleep(timeout);
        } catch (InterruptedException ex) {
            Logger.getLogger(DarthVader.class.getName()).log(Level.SEVERE, null, ex);
            Thread.currentThread().interrupt();
        }
        
        return result;
    }
    
    private static DarthVader GetCurrent (ATAChannel channel) {
        if (channel == null)
            return null;
        
        PortCommutation port = channel.Port();
        
        if (__BadEmulators.containsKey(port)) {
            Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(port);
            if (emulators.containsKey(channel))
                return emulators.get(channel);
        }
        
        return null;
    }
    
    /**
     * The first matching range wins. A read checks every range, but a write only checks ranges
     * whose write modifier is true. The timeout modifier then chooses Timeout or Error.
     */
    private Result IsDestroyed (long lba, int count, boolean isReading) {
        
        synchronized (__RangesMonitor) {
            for (int i = 0; i < __Ranges.length; i++)
                if ((isReading || __WriteErrorModifiers[i]) && CheckRanges(i, lba, count))
                    return new Result (__TimeoutModifiers[i] ? DiskResult.Timeout : DiskResult.Error).SetElapsedTime(__Timeouts[i], TimeUnit.MILLISECONDS);
        }
        
        return Result.OK;
    }
    
    // Checks whether the requested sectors overlap the bad range at index i
    private boolean CheckRanges (int i, long lba, int count) {
        // For example, a range from 100 to 200 with a request at lba 150 and count 10 matches
        // here, because the range contains the first requested sector.
        if (__Ranges[i][0] <= lba && __Ranges[i][1] >= lba)
            return true;
        // Matches when the range lies wholly inside the request, as with lba 50 and count 200
        // against a range from 100 to 200.
        if (__Ranges[i][0] >= lba && __Ranges[i][1] < lba + count)
            return true;
        // Matches when the range starts inside the request and runs past its end. For lba 50 and
        // count 100 the last sector is 149, so this test gives 100 < 150 and 200 >= 150.
        if (__Ranges[i][0] < lba + count && __Ranges[i][1] >= lba + count)
            return true;
        return false;
    }
    
    public static boolean GetStatus (ATAChannel channel) {
        return GetCurrent(channel) != null;
    }

    /**
     * Replaces the whole range set rather than adding to it. The modifier and timeout arrays are
     * stored by reference, so later changes by the caller show through.
     */
    public static void Destroy (ATAChannel channel, long[] startSectors, long[] endSectors, boolean[] modifiers, long[] timeouts, boolean[] timeoutModifiers) {
        
        if (channel == null ||
            startSectors == null ||
            endSectors == null ||
            modifiers == null ||
            timeouts == null ||
            timeoutModifiers == null)
            return;
        
        DarthVader badEmulator = GetCurrent(channel);
        
        if (badEmulator == null)
            return;
        
        synchronized (__RangesMonitor) {
            // The range count comes from startSectors, and endSectors is read at the same indexes.
            long[][] ranges = new long[startSectors.length][2];
            
            for (int i = 0; i < startSectors.length; i++) {
                ranges[i][0] = startSectors[i];
                ranges[i][1] = endSectors[i];
            }
            
            badEmulator.__Ranges = ranges;
            badEmulator.__WriteErrorModifiers = modifiers;
            badEmulator.__Timeouts = timeouts;
            badEmulator.__TimeoutModifiers = timeoutModifiers;
        }
    }
    
    public static void Restore (ATAChannel channel) {
        
        DarthVader badEmulator = GetCurrent(channel);
        
        if (badEmulator == null)
            return;
        
        synchronized (__RangesMonitor) {
            // Empty arrays rather than null let IsDestroyed's loop run zero times and return OK.
            badEmulator.__Ranges = new long[0][2];
            badEmulator.__WriteErrorModifiers = new boolean[0];
            badEmulator.__TimeoutModifiers = new boolean[0];
            badEmulator.__Timeouts = new long[0];
        }
    }
    
    // Returns 0 for success, 1 for timeout, -1 for error
    public static int GetDestructionJNIStatus (ATAChannel channel, long lba, int count, boolean isReading) {
        DarthVader badEmulator = GetCurrent(channel);
        
        if (badEmulator == null)
            return 0;
        
        Result result = GetDestructionStatus(badEmulator, lba, count, isReading);
        
        if (result.OK())
            return 0;
        
        if (result.Timeout())
            return 1;
        
        return -1;
    }
    
    /**
     * Maps a timeout to ataDRQTimeout and any other failure to ataERR, and carries the delay in
     * nanoseconds.
     */
    public static ATAResultWithData GetDestructionATAStatus (ATAChannel channel, long lba, int count, boolean isReading) {
        DarthVader badEmulator = GetCurrent(channel);
        
        if (badEmulator == null)
            return ATAResultWithData.EmptyOkResult();
        
        Result result = GetDestructionStatus(badEmulator, lba, count, isReading);
        
        if (result.OK())
            return ATAResultWithData.EmptyOkResult();
        
        if (result.Timeout())
            return new ATAResultWithData (ATAResult.ataDRQTimeout, result.ElapsedTime(TimeUnit.NANOSECONDS));
        
        return new ATAResultWithData (ATAResult.ataERR, result.ElapsedTime(TimeUnit.NANOSECONDS));
    }
    
    /**
     * On a channel that is not active, this returns OK at once without sleeping.
     */
    public static Result GetDestructionStatus (ATAChannel channel, long lba, int count, boolean isReading) {
        DarthVader badEmulator = GetCurrent(channel);
        
        if (badEmulator == null)
            return Result.OK;

        return GetDestructionStatus(badEmulator, lba, count, isReading);
    }
    
    public static void Activate (ATAChannel channel) {
        
        if (channel == null)
            return;
        
        PortCommutation portType = channel.Port();
        
        if (!__BadEmulators.containsKey(portType))
            __BadEmulators.put(portType, new ConcurrentHashMap<> ());
        
        Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(portType);
        
        // Keeps an existing instance, so calling Activate again does not erase ranges already set
        // by Destroy.
        if (!emulators.containsKey(channel))
            emulators.put(channel, new DarthVader ());
    }
    
    /**
     * Removing the instance discards its ranges, so a later Activate starts with none.
     */
    public static void Deactivate (ATAChannel channel) {
        
        if (channel == null)
            return;
        
        PortCommutation portType = channel.Port();
        
        if (__BadEmulators.containsKey(portType)) {
            Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(portType);
            if (emulators.containsKey(channel))
                emulators.remove(channel);
        }
    }
}
