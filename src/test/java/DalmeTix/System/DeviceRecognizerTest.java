package DalmeTix.System;

import DalmeTix.AHCI.ProxySataController;
import DalmeTix.ATAController;
import DalmeTix.IDEBridge.IDEBridgeController;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DeviceRecognizerTest
{
    @TempDir
    Path __Folder;

    @AfterEach
    void TakeOutIdeModule()
    {
        System.clearProperty("ds.sata.port6");
        System.clearProperty("ds.nvme.root");
    }

    @Test
    void FindsTheSataPortsInOneProxyControllerAndTheIdeBridgeWithItsModule() throws Exception
    {
        System.setProperty("ds.nvme.root", __Folder.toString());
        ATAController[] controllers = new DeviceRecognizer().Find();
        assertEquals(1, controllers.length);
        ProxySataController sata = (ProxySataController)controllers[0];
        assertEquals(6, sata.Channels().size());
        assertFalse(sata.Channel(2).IsTarget());
        assertTrue(sata.Channel(3).IsTarget());
        assertSame(sata.Channel(4), sata.ChannelByGpioIndex(4));

        System.setProperty("ds.sata.port6", Files.write(__Folder.resolve("ide.img"), new byte[64 * 512]).toString());
        controllers = new DeviceRecognizer().Find();
        assertEquals(2, controllers.length);
        assertTrue(((IDEBridgeController)controllers[1]).SourceChannel().IsDeviceAttached());
    }
}
