/*
 * Base for a controller that owns a list of channels, which subclasses fill. It finds a channel by
 * GPIO index and names its source disk.
 */
package DalmeTix;

import java.util.ArrayList;

public abstract class ATAController
{
    protected ArrayList<ATAChannel> __Channels = new ArrayList<>();

    public ArrayList<ATAChannel> Channels() { return __Channels; }

    public void Close() { }

    public void OnConnectionEstablished() { }

    /**
     * Returns the first channel with that GPIO index, or null; channels without GPIO report -1.
     */
    public ATAChannel ChannelByGpioIndex(int gpioIndex)
    {
        for (ATAChannel channel : __Channels)
            if (channel.GPIOIndex() == gpioIndex)
                return channel;
        return null;
    }

    public abstract ATADisk FindSourceDisk();
}
