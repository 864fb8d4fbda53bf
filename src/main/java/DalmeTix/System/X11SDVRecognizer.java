package DalmeTix.System;

import DalmeTix.USB.USBChannel;

import Common.Helper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.stream.Stream;

// The unit's X11SDV board: where sysfs has the devices on its USB ports. The system property ds.sysfs may name a
// folder that stands in for /sys.
public class X11SDVRecognizer
{
    // for each USB port, its device on the xHCI's USB 3 root hub and on its USB 2 root hub
    private static final String[][] USB_PORT_DEVICES = { { "2-1", "1-1" }, { "2-2", "1-2" } };
    private static final Pattern FIRST_LUN = Pattern.compile("\\d+:\\d+:\\d+:0");
    private static final String CD_ROM_TYPE = "5";

    public static String Sysfs() { return System.getProperty("ds.sysfs", "/sys"); }

    // the USB device on the port, null without one
    public static String USBDevicePath(USBChannel channel)
    {
        for (String device : USB_PORT_DEVICES[channel.Index()])
        {
            File folder = new File(Sysfs() + "/bus/usb/devices/" + device);
            if (folder.isDirectory())
                return folder.getPath();
        }
        return null;
    }

    // the SCSI device (LUN 0) that the USB device on the port is, null without one
    public static String ScsiUSBDevicePath(USBChannel channel)
    {
        String usbDevice = USBDevicePath(channel);
        if (usbDevice == null)
            return null;
        try (Stream<Path> folders = Files.find(Paths.get(usbDevice).toRealPath(), 4, (path, attributes) -> attributes.isDirectory() && FIRST_LUN.matcher(path.getFileName().toString()).matches()))
        {
            return folders.findFirst().map(Path::toString).orElse(null);
        }
        catch (IOException | UncheckedIOException ex)
        {
            return null;
        }
    }

    // WD drives with SmartWare show a virtual CD as another LUN of their SCSI target
    public static boolean DoesVirtualCdExist(String scsiDevPath) throws IOException
    {
        for (File lun : new File(scsiDevPath).getParentFile().listFiles())
        {
            File type = new File(lun, "type");
            if (type.exists() && Helper.ReadTextFile(type).trim().equals(CD_ROM_TYPE))
                return true;
        }
        return false;
    }
}
