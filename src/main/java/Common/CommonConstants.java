/*
 * Holds shared fixed values: line separators, time unit ratios, byte widths for serializing
 * primitives, working paths, shell command templates, timeouts and counts. The class is final and
 * declares only static fields, so callers read the values directly.
 */
package Common;

import java.io.File;

public final class CommonConstants {
    /**
     * NEW_LINE follows the host platform, while WINDOWS_NEW_LINE is always CR LF whatever the
     * host.
     */
    public static final String NEW_LINE = System.getProperty("line.separator");
    public static final String WINDOWS_NEW_LINE = "\r\n";

    //Time constants
    public static final int MICROSECS_IN_SEC = 1000000;
    public static final int NANOSECS_IN_MICROSEC = 1000;
    public static final int MICROSECS_IN_MS = 1000;
    /**
     * Equals NANOSECS_IN_MICROSEC times MICROSECS_IN_MS, 1000 × 1000.
     */
    public static final int NANOSECS_IN_MS = 1000000;

    //Serialization constants
    public static final int BYTE_SIZE = 1;
    /**
     * These byte counts match Java's fixed primitive widths.
     */
    public static final int INTEGER_SIZE = 4;
    public static final int SHORT_SIZE = 2;
    public static final int LONG_SIZE = 8;
    public static final int DOUBLE_SIZE = 8;

    //Common paths
    public static final String WORKING_FOLDER = (new File("/dev/shm").exists()) ? "/dev/shm/Talvodor" : "/tmp";
    public static final String TEMP_FOLDER = WORKING_FOLDER + "/Temp";

    //Version file name
    public static final String VERSION_FILE_NAME = "Version";

    //Max DS Ethernet data buffer size
    public static final int MAX_DS_ETHERNET_DATA_BUFFER_SIZE = 2 * 1024 * 1024; //2 mb

    //Shell commands constants
    public static final String MOUNT_COMMAND = "/bin/mount %s %s";
    public static final String UNMOUNT_COMMAND = "/bin/umount %s";

    //Sector size
    public static final int STANDARD_SECTOR_SIZE = 512;

    //Timeouts
    public static final int DEFAULT_TIMEOUT = 20000;
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 milliseconds, which fits in an int.
     */
    public static final int TIMEOUT_SELF_TEST = 12 * 60 * 60 * 1000; //12 hours

    //Average disk write speed
    public static final int AVERAGE_DISK_WRITE_SPEED = 80000000;

    //Scripts location
    public static final String SCRIPTS_FOLDER = "Scripts";
    public static final String SCRIPTS_FOLDER_PATH = "/root/ds/Scripts";

    //Source channels count
    public static final int SOURCE_CHANNEL_COUNT = 3;
}
