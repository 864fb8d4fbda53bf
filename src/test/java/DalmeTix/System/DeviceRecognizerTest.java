/*
 * Checks that DeviceRecognizer finds a proxy SATA controller with six channels and a USB
 * controller with two. It adds an IDE bridge controller only when both an image on ds.sata.port6
 * and an ide-module file in GPIO_BOARD_DIR are present. TakeOutIdeModule removes the file, clears
 * port 6 and points ds.nvme.root back at its stub after each test.
 */
package DalmeTix.System;

import DalmeTix.AHCI.ProxySataController;
import DalmeTix.ATAController;
import DalmeTix.IDEBridge.IDEBridgeController;
import DalmeTix.USB.USBController;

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
    void TakeOutIdeModule() throws Exception
    {
        Files.deleteIfExists(Path.of(System.getenv("GPIO_BOARD_DIR"), "ide-module"));
        System.clearProperty("ds.sata.port6");
        System.setProperty("ds.nvme.root", "stubs/NVMe/root");
    }

    @Test
    void FindsTheSataPortsInOneProxyControllerTheUsbPortsAndTheIdeBridgeWithItsModule() throws Exception
    {
        // Points the NVMe root at the empty temporary folder, and the test then expects only the
        // SATA and USB controllers.
        System.setProperty("ds.nvme.root", __Folder.toString());
        ATAController[] controllers = new DeviceRecognizer().Find();
        assertEquals(2, controllers.length);
        ProxySataController sata = (ProxySataController)controllers[0];
        assertEquals(6, sata.Channels().size());
        assertFalse(sata.Channel(2).IsTarget());
        assertTrue(sata.Channel(3).IsTarget());
        assertSame(sata.Channel(4), sata.ChannelByGpioIndex(4));
        assertEquals(2, ((USBController)controllers[1]).Channels().size());
        assertTrue(controllers[1].ChannelByGpioIndex(7).IsTarget());

        // A port 6 image alone keeps the count at two. Adding the ide-module file makes it three,
        // with the bridge's source channel attached.
        System.setProperty("ds.sata.port6", Files.write(__Folder.resolve("ide.img"), new byte[64 * 512]).toString());
        assertEquals(2, new DeviceRecognizer().Find().length);
        Files.createFile(Files.createDirectories(Path.of(System.getenv("GPIO_BOARD_DIR"))).resolve("ide-module"));
        controllers = new DeviceRecognizer().Find();
        assertEquals(3, controllers.length);
        assertTrue(((IDEBridgeController)controllers[2]).SourceChannel().IsDeviceAttached());
    }
}
