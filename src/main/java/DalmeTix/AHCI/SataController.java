package DalmeTix.AHCI;

import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDController;

import Common.Buffers.CopyBuffer;

import com.google.common.collect.ImmutableList;

// The ports firstPort.. of the AHCI host on one side of the unit
abstract class SataController extends HDDController
{
    SataController(String name, String shortName, int firstPort, int portCount)
    {
        super(0, name, shortName, true);
        for (int port = firstPort; port < firstPort + portCount; port++)
            __Channels.add(new AHCIChannel(this, PortCommutation.SATA, port));
    }

    // the ports move their data through the commands' own buffers: there are no native buffers to share
    public ImmutableList<CopyBuffer[]> NativeBuffers()
    {
        return ImmutableList.of();
    }
}
