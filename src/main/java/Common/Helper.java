/*
 * Static helpers shared across the program: mapping disk results to ATA results, filling buffers
 * with hex patterns or LBA numbers, byte and hex conversions, locating and opening the boot disk,
 * remounting root, and folder housekeeping. Buffer helpers mostly use absolute get and put,
 * leaving the position alone. Setting ds.bootDevice points the boot-disk helpers at an image and
 * turns remounting off.
 */
package Common;

import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import common.HelperKt;
import common.TalvodorCharset;
import common.TalvodorCharsetKt;

public final class Helper {
    //Points the boot device at an image file instead of this machine's disk
    public static final String BOOT_DEVICE_PROPERTY = "ds.bootDevice";
    private static final String MOUNTS_FILE = "/proc/mounts";
    private static final String SYS_CLASS_BLOCK = "/sys/class/block/";
    private static final int INDEXES_PER_CHANNEL = 8;

    public static void ThreadSleep(int milliseconds) {
        HelperKt.Sleep(milliseconds);
    }

    public static void ThreadSleep(long milliseconds) {
        HelperKt.Sleep(milliseconds);
    }

    /**
     * Timeout becomes ataDRQTimeout and Aborted becomes ataUserAborted. Error, and anything else,
     * becomes ataERR.
     */
    private static ATAResult ToATAResult(DiskResult diskResult) {
        switch (diskResult) {
            case Ok:
                return ATAResult.ataOk;
            case Timeout:
                return ATAResult.ataDRQTimeout;
            case Aborted:
                return ATAResult.ataUserAborted;
            default:
                return ATAResult.ataERR;
        }
    }

    /**
     * The elapsed time is passed in nanoseconds, the unit that ATAResultWithData stores.
     */
    public static ATAResultWithData ConvertToATAResultWithMillitime(Result result) {
        return new ATAResultWithData(ToATAResult(result.DiskResult()), result.ElapsedTime(TimeUnit.NANOSECONDS));
    }

    public static ATAResultWithData ConvertToATAResultWithData(DiskResultWithData result) {
        ATAResultWithData ataResult = new ATAResultWithData(ToATAResult(result.DiskResult()), 0);
        ataResult.SetSectorInfo(result.SectorInfo());
        return ataResult;
    }

    public static void GetBytesFromByteBuffer(ByteBuffer buffer, byte[] bytes) {
        buffer.get(0, bytes);
    }

    public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer, int count) {
        byte[] bytes = new byte[count];
        buffer.get(0, bytes);
        return bytes;
    }

    //pattern is hex ("0x00", "BADBAD"); each sector starts with it
    public static void FillByteBufferWithPattern(ByteBuffer buffer, String pattern, int LBCount, int sectorSize) {
        // Drops an optional 0x prefix and all whitespace, and pads odd-length text with a leading
        // zero, so ABC parses as 0A BC.
        String hex = pattern.replaceFirst("^0[xX]", "").replaceAll("\\s", "");
        byte[] bytes = HexFormat.of().parseHex((hex.length() % 2 == 0) ? hex : "0" + hex);

        byte[] sector = new byte[sectorSize];
        for (int i = 0; i < sectorSize; i++) {
            // The pattern repeats across the sector and is cut off at its end, so BADBAD in 512
            // bytes ends with BA DB.
            sector[i] = bytes[i % bytes.length];
        }
        // clear resets the position to 0, and limit throws IllegalArgumentException when count
        // times size exceeds the capacity.
        buffer.clear().limit(LBCount * sectorSize);
        for (int i = 0; i < LBCount; i++) {
            buffer.put(i * sectorSize, sector);
        }
    }

    //Each sector gets its LBA number in decimal digits at its start, the rest zeros
    public static void FillByteBufferWithLBANumber(ByteBuffer buffer, long LBA, int LBCount, int sectorSize) {
        // The range is zeroed first because the digits-only pass writes nothing after its digit
        // array.
        buffer.clear().limit(LBCount * sectorSize);
        buffer.put(0, new byte[LBCount * sectorSize]);
        FillByteBufferWithLBANumberOnly(buffer, LBA, LBCount, sectorSize);
    }

    //Rewrites only the LBA digits at the start of each sector
    public static void FillByteBufferWithLBANumberOnly(ByteBuffer buffer, long LBA, int LBCount, int sectorSize) {
        // Sized for the widest number in the run, so shorter numbers are followed by zero bytes.
        byte[] byteData = new byte[CalculateDigits(LBA + LBCount)];

        buffer.limit(LBCount * sectorSize);

        for (int i = 0; i < LBCount; ++i) {
            // Digits are rewritten in full for the first sector and whenever a carry may occur.
            // Otherwise only the last digit is incremented. From LBA 98 with four sectors: 98,
            // then 8 becomes 9 for 99, a full rewrite for 100, then 0 becomes 1 for 101.
            if (i == 0 || LBA % 10 == 0) {
                ConvertLongToStringBytes(LBA, byteData);
            } else {
                ++byteData[CalculateDigits(LBA) - 1];
            }

            buffer.put(i * sectorSize, byteData);
            ++LBA;
        }
    }

    public static int CalculateDigits(long value) {
        return Long.toString(Math.abs(value)).length();
    }

    public static void ConvertLongToStringBytes(long value, byte[] bytes) {
        // Writes ASCII digits at the start of the array, which must hold them all. Later bytes
        // keep their values.
        byte[] digits = Long.toString(value).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(digits, 0, bytes, 0, digits.length);
    }

    //The hash-object indexes of a channel (uniqueIndex 0..7)
    public static int[] DeriveIndexes(int uniqueIndex, int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            // Each channel gets a block of 8 indexes, so uniqueIndex 2 with count 3 gives 16, 17
            // and 18.
            indexes[i] = uniqueIndex * INDEXES_PER_CHANNEL + i;
        }
        return indexes;
    }

    public static long ConvertByteParamsToLong(byte value) {
        return value & 0xFFL;
    }

    //Little-endian
    public static long ConvertToLong(byte[] bytes) {
        long result = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            // Starts from the last byte, so {0x34, 0x12} gives 0x1234. Bytes beyond the eighth
            // shift out.
            result = (result << 8) | (bytes[i] & 0xFF);
        }
        return result;
    }

    public static int ToUByte(byte value) {
        return value & 0xFF;
    }

    public static void SwapWordBytes(byte[] bytes) {
        // Swaps each pair, so A B C D becomes B A D C. An odd last byte stays where it is.
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            byte b = bytes[i];
            bytes[i] = bytes[i + 1];
            bytes[i + 1] = b;
        }
    }

    public static String ReadTextFile(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    //Block device name (as under /sys/block) of the disk that holds the root file system
    public static String FindBootDevice() {
        String image = System.getProperty(BOOT_DEVICE_PROPERTY);
        if (image != null) {
            return new File(image).getName();
        }

        String device = null;
        try {
            // The last mount line for / wins. The canonical file resolves symbolic links to the
            // kernel device name.
            for (String line : Files.readAllLines(new File(MOUNTS_FILE).toPath())) {
                String[] fields = line.split(" ");
                if (fields.length > 1 && fields[1].equals("/")) {
                    device = new File(fields[0]).getCanonicalFile().getName();
                }
            }
            if (device == null) {
                return null;
            }
            File block = new File(SYS_CLASS_BLOCK + device).getCanonicalFile();
            // A partition's sysfs entry has a partition file and sits under its disk's entry, so
            // sda2 yields sda.
            return new File(block, "partition").exists() ? block.getParentFile().getName() : block.getName();
        } catch (IOException ex) {
            // After a read failure, this returns the name found so far, which may be a partition
            // name or null.
            TalvodorLogger.WriteError(ex);
            return device;
        }
    }

    public static RandomAccessFile GetBootDeviceFile() throws IOException {
        String image = System.getProperty(BOOT_DEVICE_PROPERTY);
        return new RandomAccessFile((image != null) ? image : "/dev/" + FindBootDevice(), "rw");
    }

    public static void RemountRootRW() {
        RemountRoot("rw");
    }

    public static void RemountRootRO() {
        RemountRoot("ro");
    }

    private static void RemountRoot(String mode) {
        // Skipped when an image is configured, so the host's root is never remounted then.
        if (System.getProperty(BOOT_DEVICE_PROPERTY) == null) {
            ShellHelper.RunShellCommand("/bin/mount -o remount," + mode + " /");
        }
    }

    //Big-endian
    public static byte[] ConvertToBytes(int value) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    public static String GetTempDir() {
        CreateDirectoryIfNotExists(CommonConstants.TEMP_FOLDER);
        return CommonConstants.TEMP_FOLDER;
    }

    //Names of the files in a folder
    public static List<String> GetFilesInDir(String path) {
        List<String> result = new ArrayList<>();
        // list gives every entry, folders included, or null when the path is not a readable
        // directory.
        String[] names = new File(path).list();
        if (names != null) {
            result.addAll(List.of(names));
        }
        return result;
    }

    public static void EmptyDirectory(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Links to folders are deleted as links, not followed. Subfolders are emptied first
            // because delete fails on non-empty folders, and the given folder itself stays.
            if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                EmptyDirectory(file.getPath());
            }
            file.delete();
        }
    }

    public static void CreateDirectoryIfNotExists(String path) {
        new File(path).mkdirs();
    }

    public static String ConvertBytesToHexString(byte[] bytes, boolean upperCase) {
        return upperCase ? HexFormat.of().withUpperCase().formatHex(bytes) : HexFormat.of().formatHex(bytes);
    }

    //From position to limit, as "41 42 43"
    public static String ConvertByteBufferToHexStringWithSpaces(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(buffer.position(), bytes);
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
    }

    public static ByteBuffer ConvertStringToByteBuffer(String text, TalvodorCharset charset) throws CharacterCodingException {
        return TalvodorCharsetKt.Encode(text, charset);
    }

    public static void LoadNativeLibrary(String name) {
        System.loadLibrary(name);
    }

    public static String HexDump(String prefix, byte[] bytes) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int line = 0; line < bytes.length; line += 16) {
            // Each line starts with an 8-digit hex offset, such as 00000010 for the second line.
            sb.append(CommonConstants.NEW_LINE).append(String.format("%08X ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                // Missing bytes of a short last line are padded with spaces so the text column
                // lines up. Bytes print as two unsigned hex digits.
                sb.append((i < bytes.length) ? String.format(" %02X", bytes[i]) : "   ");
                if (i < bytes.length) {
                    // Only printable ASCII from 0x20 to 0x7E shows as characters. Negative bytes
                    // fail the test and print as dots.
                    text.append((bytes[i] >= 0x20 && bytes[i] < 0x7F) ? (char) bytes[i] : '.');
                }
            }
            sb.append("  ").append(text);
        }
        return sb.toString();
    }
}
