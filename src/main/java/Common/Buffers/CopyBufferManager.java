/*
 * Pools direct copy buffers of one size in a process-wide singleton. Allocate takes a free buffer
 * or creates one. Free, called by CopyBuffer.close, returns one buffer, and FreeAll returns all of
 * one disk's buffers at once. Every method synchronizes on the manager, so threads share one pool.
 */
package Common.Buffers;

import Common.CommonConstants;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

//A pool of copy buffers; each allocated buffer is kept with the disk it was allocated for
public final class CopyBufferManager {
    public static final int BUFFER_SIZE = CommonConstants.MAX_DS_ETHERNET_DATA_BUFFER_SIZE;

    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final ArrayDeque<CopyBuffer> __FreeBuffers = new ArrayDeque<>();
    /**
     * Keyed by identity, this maps each buffer in use to its disk. Being present here is what lets
     * Free act on a buffer.
     */
    private final Map<CopyBuffer, Object> __Allocated = new IdentityHashMap<>();

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    public synchronized CopyBuffer Allocate(Object disk) {
        // Free buffers are reused last-in first-out. Clearing position, limit and the old result
        // makes a reused buffer look new.
        CopyBuffer buffer = __FreeBuffers.isEmpty() ? new CopyBuffer(BUFFER_SIZE) : __FreeBuffers.pop();
        buffer.Buffer().clear();
        buffer.SetResult(null);
        __Allocated.put(buffer, disk);
        return buffer;
    }

    //Buffers not allocated here, or already freed, are left alone
    public synchronized void Free(CopyBuffer buffer) {
        if (__Allocated.containsKey(buffer)) {
            __Allocated.remove(buffer);
            __FreeBuffers.push(buffer);
        }
    }

    public synchronized void FreeAll(Object disk) {
        // Disks are matched by identity, not by equals.
        __Allocated.entrySet().removeIf(entry -> {
            if (entry.getValue() != disk) {
                return false;
            }
            __FreeBuffers.push(entry.getKey());
            return true;
        });
    }
}
