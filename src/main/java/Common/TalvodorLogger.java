/*
 * Static logger that appends timestamped lines to one log file and echoes each line to the console
 * when a terminal is attached. The static initializer creates the folders and picks today's file,
 * moving to a higher part number while a part exceeds the size limit. It then redirects System.out
 * and System.err into that file. Logging per topic is toggled in an EnumSet that gates the typed
 * overloads, and __FileLock keeps file appends apart from reads of the log tail. Helpers also
 * fetch kernel, memory and CPU reports through ShellHelper.
 */
package Common;

import Common.Enums.TalvodorLogType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

@SuppressWarnings({"ResultOfMethodCallIgnored", "UseOfSystemOutOrSystemErr"})
public final class TalvodorLogger {
    private static final String LOGS_FOLDER_NAME = CommonConstants.WORKING_FOLDER + "/Logs";
    private static final int MAX_FILE_LENGTH = 10000000; //10 mb
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yy-MM-dd");
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    // Only assigned in the static initializer, so a long run keeps appending to the same file
    // whatever the date or size becomes.
    private static String __CurrentLogFileName;
    private static BufferedWriter __ConsolerWriter;
    // Starts empty, so the overloads that take a log type stay silent until SwitchLogging turns
    // their type on.
    private static EnumSet<TalvodorLogType> __CurrentLogsEnabled = EnumSet.noneOf(TalvodorLogType.class);
    private static final Object __FileLock = new Object(); // for synchronization

    static {
        //Create work folder if it doesn't exist
        File dir = new File(CommonConstants.WORKING_FOLDER);
        if (!dir.exists()) {
            dir.mkdir();
        }

        //Create folder for logs if it doesn't exist
        dir = new File(LOGS_FOLDER_NAME);
        if (!dir.exists()) {
            dir.mkdir();
        }

        //Create log file if it needs to be created
        //(in case if this is a first launch of this app or current log file has exceeded max size)
        int partIndex = 0;
        while (true) {
            // Example: part 0 of today's name holds 12,000,000 bytes, more than MAX_FILE_LENGTH,
            // so partIndex becomes 1 and part 1 is checked. A part that does not exist is created
            // and the loop repeats, then stops on it because its length is 0. If creation fails,
            // the loop stops and keeps that name anyway.
            __CurrentLogFileName = CreateLogFileName(partIndex);
            String logFileName = GetCurrentLogFileName();
            File logFile = new File(logFileName);

            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    System.out.printf(e.toString());
                    break;
                }
                continue;
            }

            if (logFile.length() <= MAX_FILE_LENGTH) {
                break;
            }

            partIndex++;
        }

        // System.console() is null when no terminal is attached, and console echo is then skipped
        // everywhere.
        if (System.console() != null) {
            __ConsolerWriter = new BufferedWriter(System.console().writer());
        }

        // From here on, the printf calls in the catch blocks below end up in the log file rather
        // than on a terminal.
        RouteOutputAndErrorStreamToLogFile();
    }

    private static String CreateLogFileName(int partIndex) {
        Date date = new Date();

        return DATE_FORMAT.format(date) + ' ' + partIndex + ".log";
    }

    // Returns the last min(length, symbolsToRead) characters; for "abcde" and 3 it takes
    // substring(2), which is "cde".
    private static String GetLastPartOfText(String text, int symbolsToRead) {
        final int sizeToRead = (text.length() > symbolsToRead) ? symbolsToRead : text.length();

        return text.substring(text.length() - sizeToRead);
    }

    // Counts bytes, not characters, and decodes them with the default charset, so a multi-byte
    // character can be cut at the start of the tail. The int cast is exact for the 30000 that
    // GetLastRecordsOfLog passes.
    private static String ReadLastPartOfFile(File file, long symbolsToRead) throws IOException, FileNotFoundException {
        final long fileSize = file.length();
        final long sizeToRead = (fileSize > symbolsToRead) ? symbolsToRead : fileSize;

        //Skip to the last part of the file and read it
        try (FileInputStream reader = new FileInputStream(file)) {
            try {
                reader.skip(fileSize - sizeToRead);
            } catch (IOException e) {
                WriteError(e);
            }

            byte[] buffer = reader.readNBytes((int) sizeToRead);

            return new String(buffer);
        }
    }

    private static void RouteOutputAndErrorStreamToLogFile() {
        try {
            String logFileName = GetCurrentLogFileName();
            // Opened in append mode, and one stream serves both out and err.
            PrintStream st = new PrintStream(new FileOutputStream(logFileName, true));
            System.setErr(st);
            System.setOut(st);
        } catch (FileNotFoundException e) {
            System.out.printf(e.toString());
        }
    }

    // The tags are padded to the same width so typed lines line up.
    private static String PrependLogType(String logString, TalvodorLogType type) {
        switch (type) {
            case Hashes:
                return "[HASH] " + logString;
            case Buffers:
                return "[BUFF] " + logString;
            case FIS:
                return "[FIS ] " + logString;
            default:
                return logString;
        }
    }

    public static String GetCurrentLogFileName() {
        return LOGS_FOLDER_NAME + '/' + __CurrentLogFileName;
    }

    public static boolean IsLoggingNow(TalvodorLogType type) {
        return __CurrentLogsEnabled.contains(type);
    }

    public static void SwitchLogging(TalvodorLogType type) {
        if (__CurrentLogsEnabled.contains(type)) {
            __CurrentLogsEnabled.remove(type);
        } else {
            __CurrentLogsEnabled.add(type);
        }
    }

    // Fields are not zero-padded, so 9 h 5 min 3 s 7 ms gives "9:5:3.7". Write adds its own
    // HH:mm:ss stamp in front of it.
    public static void WriteWithTime(String message) {
        if (message == null) {
            throw new IllegalArgumentException("message");
        }

        Calendar c = Calendar.getInstance();
        String time = String.format("%d:%d:%d.%d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
        Write(time + " - " + message);
    }

    public static void Write(TalvodorLogType type, String messageFormat, Object... messageParams) {
        if (__CurrentLogsEnabled.contains(type)) {
            // Formatting only runs when parameters are given, so a message with a literal % and no
            // parameters is written as it is.
            String message = (messageParams.length > 0) ? String.format(messageFormat, messageParams) : messageFormat;
            Write(PrependLogType(message, type));
        }
    }

    public static void Write(String message) {
        final File file;

        // The lock covers both the file append and the console echo, so lines from concurrent
        // threads are not interleaved and the shared SimpleDateFormat is used by one thread at a
        // time. The file is opened and closed for every line.
        synchronized (__FileLock) {
            file = new File(GetCurrentLogFileName());
            final String line = String.format("[%s] %s%s", TIME_FORMAT.format(new Date()), message, CommonConstants.NEW_LINE);

            //Write message to a log file
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.append(line);

                //Write message to a console (if one exists)
                if (__ConsolerWriter != null) {
                    __ConsolerWriter.write(line);
                    __ConsolerWriter.flush();
                }
            } catch (IOException e) {
                System.out.printf(e.toString());
            }
        }
    }

    //Write to console only
    public static void WriteToConsole(String message) {
        final String line;
        // Only the timestamp formatting is under the lock, guarding the shared TIME_FORMAT; the
        // console write itself is not serialized with Write.
        synchronized (__FileLock) {
            line = String.format("[%s] %s%s", TIME_FORMAT.format(new Date()), message, CommonConstants.NEW_LINE);
        }

        try {
            //Write message to a console
            if (__ConsolerWriter != null) {
                __ConsolerWriter.write(line);
                __ConsolerWriter.flush();
            }
        } catch (IOException e) {
            System.out.printf(e.toString());
        }
    }

    public static void Write(String prefix, Throwable e) {
        if (e == null) {
            throw new IllegalArgumentException("e");
        }
        if (prefix == null) {
            throw new IllegalArgumentException("prefix");
        }

        // The first line is the exception's toString, then one line follows per frame. The prefix
        // is joined on without a separator, so callers end it with a space.
        StringBuilder sb = new StringBuilder(e.toString() + CommonConstants.NEW_LINE);

        for (StackTraceElement stackTraceElement : e.getStackTrace()) {
            sb.append(stackTraceElement.toString());
            sb.append(CommonConstants.NEW_LINE);
        }

        Write(prefix + sb.toString());
    }

    public static void Write(Throwable e) {
        if (e == null) {
            throw new IllegalArgumentException("e");
        }

        Write("", e);
    }

    public static void Write(StackTraceElement[] traceElements) {
        StringBuilder sb = new StringBuilder();

        for (StackTraceElement stackTraceElement : traceElements) {
            sb.append(stackTraceElement.toString());
            sb.append(CommonConstants.NEW_LINE);
        }

        Write(sb.toString());
    }

    public static void WritetStackTrace() {
        // The captured trace begins where it was taken, so the logger's own frames appear at the
        // top.
        Write(Thread.currentThread().getStackTrace());
    }

    public static void Write(boolean logIt, Block block, String message) {
        // A false flag returns before the null check, so a null block is accepted when logging is
        // off.
        if (!logIt) {
            return;
        }
        if (block == null) {
            throw new IllegalArgumentException("block");
        }

        Write(block.toString() + ". " + ((message == null) ? "" : message));
    }

    public static void Write(boolean logIt, long LBA, int LBCount, String message) {
        if (!logIt) {
            return;
        }

        Write("Block (" + LBA + ", " + LBCount + "). " + ((message == null) ? "" : message));
    }

    public static void WriteCritical(String message) {
        if (message == null) {
            throw new IllegalArgumentException("message");
        }

        Write("CRITICAL! " + message);
    }

    public static void WriteError(String message) {
        if (message == null) {
            throw new IllegalArgumentException("message");
        }

        Write("ERROR! " + message);
    }

    public static void WriteWarning(String message) {
        if (message == null) {
            throw new IllegalArgumentException("message");
        }

        Write("WARNING! " + message);
    }

    public static void WriteCritical(Throwable ex) {
        Write("CRITICAL! ", ex);
    }

    // Logs nothing unless the type is enabled, unlike the untyped WriteError overloads.
    public static void WriteError(Throwable e, TalvodorLogType type) {
        if (__CurrentLogsEnabled.contains(type)) {
            Write(PrependLogType("ERROR! ", type), e);
        }
    }

    public static void WriteError(Throwable ex) {
        Write("ERROR! ", ex);
    }

    public static void WriteWarning(Throwable ex) {
        Write("WARNING! ", ex);
    }

    public static void WriteInfo(String message) {
        // Unlike the other level helpers there is no null check; a null message is written as
        // "INFO: null".
        Write("INFO: " + message);
    }

    public static String GetLastRecordsOfLog() throws FileNotFoundException, IOException {
        // Holding the lock keeps Write from appending while the tail is read. At most 30000 bytes
        // are returned, followed by a separator marker.
        synchronized (__FileLock) {
            File file = new File(GetCurrentLogFileName());

            //If there isn't such file for some reason then just return specific message to the user
            if (!file.exists()) {
                return "GetLastRecordsOfLog(): Log file wasn't found";
            }

            //Try to read file
            final int symbolsToRead = 30000;
            String result = ReadLastPartOfFile(file, symbolsToRead);
            result += "\n\n ******** \n\n";

            return result;
        }
    }

    public static String GetLinuxDmesg() {
        // RunShellCommand returns stdout followed by stderr, and only the last 100000 characters
        // are kept.
        String result = ShellHelper.RunShellCommand("/bin/dmesg");

        return GetLastPartOfText(result, 100000);
    }

    public static String GetLinuxMemory() {
        String result = ShellHelper.RunShellCommand("/usr/bin/free -m");

        return GetLastPartOfText(result, 100000);
    }

    public static String GetLinuxCpuInfo() {
        // Samples the aggregate cpu line of /proc/stat twice, one second apart, and computes a
        // percentage from the differences, so the call blocks for about a second. The process
        // substitution needs the bash that RunShellCommand uses, and the result keeps its trailing
        // newline.
        String result = ShellHelper.RunShellCommand("cat <(grep 'cpu ' /proc/stat) <(sleep 1 && grep 'cpu ' /proc/stat) | awk -v RS=\"\" '{print ($13-$2+$15-$4)*100/($13-$2+$15-$4+$16-$5) \"%\"}'");

        return "Current CPU Usage: " + result;
    }

    //Works just like Write(Throwable), just prepends logged string with "unexpected" tag
    public static void WriteUnexpected(Throwable ex) {
        Write("UNEXPECTED! ", ex);
    }

    //Usual format
    public static void WriteFormat(String format, Object... params) {
        Write(String.format(format, params));
    }

    //Log the hex dump
    public static void WriteHexDump(String prefix, byte[] array) {
        Write(Helper.HexDump(prefix, array));
    }
}
