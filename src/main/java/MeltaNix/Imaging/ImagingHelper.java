/*
 * Resolves the text device identifiers from Settings into ReadWritable objects for one imaging
 * source and a list of targets. An identifier in square brackets becomes a remote image file
 * target, one starting with "#" a remote PC device, and otherwise it is read as controller,
 * channel and device indices, with an optional bracketed file name. That last form requires the
 * channel's device to be an exFAT image file of that name, which is then wrapped so it grows on
 * write.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.ReadWritable;

import Common.TalvodorLogger;

import FileSystems.ExFatImageFile;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ImagingHelper 
{
    /**
     * Returns null rather than throwing when the identifier has fewer than three comma-separated
     * parts; index values that do not parse as bytes are not caught here.
     */
    private static ReadWritable GetDevice(ATAController[] controllers, String stringId, RemoteImager remote, byte targetNumber) throws ImagerException, IOException, ATADeviceException
    {
        ReadWritable result = null;

        // Every bracket character anywhere in the string is stripped, so "[disk.img]" yields
        // "disk.img".
        if (stringId.startsWith("["))
        {
            String name = ParseDeviceName(stringId, "[]");
            return new RemoteTarget(name, remote, RemoteTargetType.ImageFile);
        }
        
        if (stringId.startsWith("#"))
        {
            String name = ParseDeviceName(stringId, "#");
            return new RemoteTarget(name, remote, RemoteTargetType.PcDevice);
        }
        
        //parse values:
        Iterable<String> parts = Splitter.on(',').split(stringId);
        
        try
        {
            Iterator<String> it = parts.iterator();
            // Splitter always yields at least one part, so "1,2" reaches the third next() call and
            // ends in the NoSuchElementException handler with a null result.
            byte controllerIndex = new Byte(it.next());
            byte channelIndex = new Byte(it.next());
            byte deviceIndex = new Byte(it.next());
            
            // Each index is checked against its level before indexing, so an index that is too
            // high fails with a message naming the level that was wrong.
            if (controllerIndex >= controllers.length)
                throw new IllegalArgumentException("Incorrect controller index: " + controllerIndex);

            ATAController controller = controllers[controllerIndex];
            if (channelIndex >= controller.Channels().size())
                throw new IllegalArgumentException("Incorrect channel index: " + channelIndex);

            ATAChannel channel = controller.Channels().get(channelIndex);
            if (deviceIndex >= channel.Devices().length)
                throw new IllegalArgumentException("Incorrect device index: " + deviceIndex);

            // This plain device is the result unless a fourth part follows.
            result = (ReadWritable)channel.Devices()[deviceIndex];

            //is image file?
            if (it.hasNext())
            {
                // A fourth part means an image file, which is only accepted when the channel keeps
                // files on its master device.
                if (channel.GetChannelMode() != ChannelMode.FileOnMasterDevice)
                    throw new ImagerException("Channel is not in FileOnMasterDevice mode.");
                
                    String imageFileName = ParseDeviceName(it.next(), "[]");
                    // The selected device is assumed to be an ExFatImageFile here because of the
                    // mode check above.
                    ExFatImageFile ifot = (ExFatImageFile)result;

                    if (!ifot.FileName().equals(imageFileName))
                        throw new ImagerException("Given filename differences from selected IFOR on channel.");
                    
                    // The wrap gives the target the gap filling and free space limit, with its
                    // position in the target list as the number used in progress reports.
                    result = new ExFatImageFileTarget(targetNumber, ifot, remote);
            }
        }
        catch(NoSuchElementException e)
        {
            // Only a too-short identifier is logged; the caller receives null.
            TalvodorLogger.Write(e);
            TalvodorLogger.Write("Invalid StringId: " + stringId);
        }

        return result;
    }

    private static String ParseDeviceName(String deviceName, String delimiters)
    {
        return CharMatcher.anyOf(delimiters).removeFrom(deviceName);
    }
    
    /**
     * The source gets no RemoteImager and target number 0, so a bracketed or "#" source id
     * produces a RemoteTarget holding a null remote.
     */
    public static ReadWritable GetSource(ATAController[] controllers, Settings settings) throws ImagerException, IOException, ATADeviceException
    {
        Preconditions.checkNotNull(controllers);
        Preconditions.checkNotNull(settings);
        return GetDevice(controllers, settings.SourceStringId(), null, (byte)0);
    }


    /**
     * The result has one slot per identifier, in the same order, and a slot may be null for a
     * too-short identifier.
     */
    public static ReadWritable[] GetTargets(ATAController[] controllers, Settings settings, RemoteImager remote) throws ImagerException, IOException, ATADeviceException
    {
        Preconditions.checkNotNull(controllers);
        Preconditions.checkNotNull(settings);
        
        String[] stringIds = settings.TargetStringIdList();
        ReadWritable[] devices = new ReadWritable[stringIds.length];
        // Incremented once per identifier, so target numbers equal the array index cast to a byte.
        byte targetNumber = 0;
        for(int i = 0; i < stringIds.length; ++i)
        {
            String s = stringIds[i];
            devices[i] = GetDevice(controllers, s, remote, targetNumber++);
        }
        
        return devices;
    }
}
