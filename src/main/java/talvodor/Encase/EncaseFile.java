/*
 * Writes an E01 image file in the working folder. Open creates the folder and file and opens an
 * output stream, Write serializes the first SegmentFile into that stream, and Close releases it.
 * The existence of the channel is the single readiness test, so Write must come between Open and
 * Close.
 */
package talvodor.Encase;

import Common.TalvodorLogger;
import Common.CommonConstants;
import Common.Helper;

import Communication.BinaryDataFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

public class EncaseFile
{
    private static final String FILE_PATH = CommonConstants.WORKING_FOLDER + "/";

    protected ArrayList<SegmentFile> __SegmentFiles;

    private final String __FileName;

    private WritableByteChannel __ByteChannel;
    private OutputStream __Stream;

    protected final BinaryDataFormatter __Formatter;

    public EncaseFile(String name)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("name");
        }
        __Formatter = new BinaryDataFormatter();
        // The extension is always appended to the given name.
        __FileName = name + ".E01";
        __SegmentFiles = new ArrayList<>();
        // One segment file exists from construction on, and Write serializes only this first
        // entry.
        __SegmentFiles.add(new SegmentFile());
    }

    private void CheckWritingReadiness()
    {
        if (!IsReadyForWriting())
        {
            throw new UnsupportedOperationException("Encase file is not ready for writing");
        }
    }

    public boolean IsReadyForWriting()
    {
        return __ByteChannel != null;
    }

    /**
     * Does nothing if already open. Failures to create or open the file are logged, not thrown,
     * which leaves the object not ready, so later Write calls throw. FileOutputStream replaces any
     * existing content of the file.
     */
    public void Open()
    {
        if (IsReadyForWriting())
        {
            return;
        }
        __ByteChannel = null;
        Helper.CreateDirectoryIfNotExists(FILE_PATH);
        File f = new File(FILE_PATH + __FileName);
        if (!f.exists())
        {
            try
            {
                f.createNewFile();
            } catch (IOException ex)
            {
                TalvodorLogger.Write(ex);
            }
        }
        try
        {
            __Stream = new FileOutputStream(f);
            __ByteChannel = Channels.newChannel(__Stream);
        } catch (FileNotFoundException ex)
        {
            TalvodorLogger.Write(ex);
        }
    }

    public void Close()
    {
        if (!IsReadyForWriting())
        {
            return;
        }
        try
        {
            __ByteChannel.close();
            // If closing fails, the fields stay set, so the object still reports itself ready.
            __Stream.close();
            __ByteChannel = null;
            __Stream = null;
        } catch (IOException ex)
        {
            TalvodorLogger.Write(ex);
        }
    }

    protected void Write()
    {
        CheckWritingReadiness();
        byte[] bytes = __SegmentFiles.get(0).Serialize();
        try
        {
            // Bytes go straight to the stream; the channel only serves as the readiness flag here.
            __Stream.write(bytes, 0, bytes.length);
        } catch (IOException ex)
        {
            TalvodorLogger.WriteError(ex);
            throw new UncheckedIOException(ex);
        }
    }

}
