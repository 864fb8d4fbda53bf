/*
 * Presents a source SATA controller and an optional target controller as one controller. Their
 * channels are joined into one list, source channels first, so a single zero-based index reaches
 * every channel, and lookups work in both directions between index and channel. Native copy
 * buffers are gathered in the same source-then-target order.
 */
package DalmeTix.AHCI;

import DalmeTix.ATADisk;
import DalmeTix.HDDController;

import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;

public class ProxySataController extends HDDController {
    
    private final SourceSataController __Source;
    /**
     * Null when built with the source-only constructor, which NativeBuffers checks for.
     */
    private final TargetSataController __Target;
    
    protected final HashMap<Integer, AHCIChannel> __IndexToChannelMap;
    
    public ProxySataController (SourceSataController source, TargetSataController target) {
        
        super(0, "SATA AHCI Controller", "SATA Controller", true);
        
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(target);
        
        __Source = source;
        __Target = target;
        
        __Channels = new ArrayList<> ();
        
        // Order sets the indices: a source with 2 channels and a target with 2 gives source
        // channels 0–1 and target channels 2–3.
        __Channels.addAll(__Source.Channels());
        __Channels.addAll(__Target.Channels());
        
        __IndexToChannelMap = new HashMap<> ();
    }

    public ProxySataController (SourceSataController source) {
        
        super(0, "SATA AHCI Controller", "SATA Controller", true);
        
        Preconditions.checkNotNull(source);
        
        __Source = source;
        __Target = null;
        
        __Channels = new ArrayList<> ();
        __Channels.addAll(__Source.Channels());
        
        __IndexToChannelMap = new HashMap<> ();
    }
    
    public AHCIChannel Map(int allSataIndex) {
        
        // An index outside 0..size-1 throws IllegalArgumentException.
        Preconditions.checkArgument(
                allSataIndex >= 0 &&
                allSataIndex < __Channels.size());
        
        return (AHCIChannel) __Channels.get(allSataIndex);
    }
    
    public AHCIChannel Channel(int allSataIndex) {
        return Map (allSataIndex);
    }
    
    public int Map(AHCIChannel channel) {
        
        Preconditions.checkNotNull(channel);
        
        // Compares by identity, not equals, so only the exact channel instance in the list is
        // found; any other channel gives -1.
        for (int i = 0; i < __Channels.size(); i++)
            if (__Channels.get(i) == channel)
                return i;
        
        return -1;
    }
    
    @Override
    public ATADisk FindSourceDisk() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public byte Index () {
        return 0;
    }
    
    @Override
    public AHCIChannel ChannelByGpioIndex (int gpioIndex) {
        return (AHCIChannel) super.ChannelByGpioIndex(gpioIndex);
    }
    
    public ImmutableList<CopyBuffer[]> NativeBuffers () {
        ArrayList<CopyBuffer[]> allBuffers = new ArrayList<> ();
        for (CopyBuffer[] buffers : __Source.NativeBuffers())
            allBuffers.add(buffers);
        if (__Target != null)
            for (CopyBuffer[] buffers : __Target.NativeBuffers())
                allBuffers.add(buffers);
        // The list cannot be modified, but the buffer arrays in it are the controllers' own.
        return ImmutableList.copyOf(allBuffers);
    }
}
