/*
 * Formats an ATADisk as exFAT, either plain or inside a VeraCrypt volume, by running Linux
 * command-line tools against a FUSE file that exposes the disk. Format runs FormatInternal on its
 * own single-thread executor and registers the instance in a static per-disk map, so Abort and
 * Progress called from other threads can find it while the format runs. FormatInternal wipes the
 * old partition tables and mounts the disk through ATADiskFuseFS with a write counter. It attaches
 * a loop device, then partitions it with sgdisk and kpartx or encrypts it with veracrypt, runs
 * mkfs.exfat, and tears the layers down from the top.
 */
package FileSystems.ExFat.Format;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.USB.USBDisk;

import Common.TalvodorLogger;
import Common.CommonConstants;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Pair;
import Common.ShellHelper;
import Common.ShellResult;

import FileSystems.ExFat.VeraCrypt.VeracryptDisk;
import FileSystems.Fuse.ATADiskFuseFS;

import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExFatFormatter {

  /**
   * Run both to create and mount volumes and, during cleanup, with -d to dismount them.
   */
  public static final String VERACRYPT_PATH = "/opt/veracrypt";

  /**
   * Holds a disk's entry only between the put and the remove in Format.
   */
  private static final ConcurrentHashMap<ATADisk, ExFatFormatter> __DiskMap = new ConcurrentHashMap<>();
  private final ExecutorService __Executor;
  /**
   * The FUSE layer adds to this counter on every write while Progress reads it from another
   * thread.
   */
  private final ReadWriteNotification __Notification = new ReadWriteNotification();

  private ExFatFormatter(ExecutorService executor) {
    __Executor = executor;
  }

  /**
   * Blocks the caller until the format ends and returns true only on success. Disks whose sector
   * size differs from STANDARD_SECTOR_SIZE are rejected before anything is written. A null
   * encryptionPassword selects a plain GPT partition; any other value selects a VeraCrypt volume.
   */
  public static boolean Format(ATADisk disk, String label, String encryptionPassword, int sectorsPerCluster, long firstErrorLba) {
    if (disk.SectorSize() != CommonConstants.STANDARD_SECTOR_SIZE)
      return false;
    ExecutorService executor = Executors.newSingleThreadExecutor();
    ExFatFormatter formatter = new ExFatFormatter(executor);
    __DiskMap.put(disk, formatter);
    Future<Boolean> future = executor.submit(() -> formatter.FormatInternal(disk, label, encryptionPassword, sectorsPerCluster, firstErrorLba));
    try {
      // An abort or a failure shows up here either as an exception or as a false result, and both
      // end as false.
      return future.get();

    } catch (Throwable e) {
      TalvodorLogger.WriteError(e);
      return false;
    } finally {
      // a finished format is no longer aborted: that would wipe the new partition table
      __DiskMap.remove(disk, formatter);
      executor.shutdown();
    }
  }

  /**
   * Interrupts the running format, then zeroes the partition tables from the calling thread; wipe
   * errors are only logged. Does nothing if no format is registered for the disk.
   */
  public static void Abort(ATADisk disk) {
    ExFatFormatter formatter = __DiskMap.get(disk);
    if (formatter != null) {
      formatter.Abort();
      try {
        formatter.WipeOldGpt(disk);
      } catch (Throwable e) {
        TalvodorLogger.WriteError(e);
      }
    }
  }

  public static int Progress(ATADisk disk) {
    ExFatFormatter formatter = __DiskMap.get(disk);
    if (formatter != null) {
      // Progress is bytes written through FUSE divided by this fixed total, rounded and capped at
      // 100: 16,882,500 bytes written gives 50. Once the format finishes its entry is gone, so the
      // result drops back to 0.
      long BYTES_TO_WRITE = 33765000L;
      int progress = (int) Math.round(100.0 * formatter.__Notification.TotalBytesWritten.get() / BYTES_TO_WRITE);
      return Math.min(progress, 100);
    }
    return 0;
  }

  private void Abort() {

    // Interrupts the worker thread running FormatInternal without waiting for it to stop.
    __Executor.shutdownNow();
  }

  /**
   * Zeroes the first GPT_SIZE + MBR_SIZE sectors, covering the protective MBR and primary GPT, and
   * the last GPT_SIZE sectors, covering the backup GPT. A failed write throws only when
   * BadHiddenSmartWareArea returns true.
   */
  private void WipeOldGpt(ATADisk disk) throws ATADeviceException, IOException {
    int GPT_SIZE = 33;
    int MBR_SIZE = 1;
    byte[] gptMbr = new byte[disk.SectorSize() * (GPT_SIZE + MBR_SIZE)];
    byte[] gpt = new byte[disk.SectorSize() * GPT_SIZE];
    DiskResultWithData result = disk.WriteSectors(gptMbr, 0L, GPT_SIZE + MBR_SIZE);
    if (result.DiskResult() != DiskResult.Ok && BadHiddenSmartWareArea(disk))
      throw new IOException(String.format("Error wiping old GPT. (%d, %d) error: %s", 0, GPT_SIZE + MBR_SIZE, result.DiskResult().toString()));
    result = disk.WriteSectors(gpt, disk.SectorCount() - GPT_SIZE, GPT_SIZE);
    if (result.DiskResult() != DiskResult.Ok && BadHiddenSmartWareArea(disk))
      throw new IOException(String.format("Error wiping old GPT. (%d, %d) error: %s", disk.SectorCount() - GPT_SIZE, GPT_SIZE, result.DiskResult().toString()));
  }

  /**
   * Decides whether a wipe write error is fatal. Every non-USB disk counts as failed, while a
   * USBDisk counts as failed only when its channel does not report the device attached again.
   */
  private boolean BadHiddenSmartWareArea(ATADisk disk) {
    if (disk instanceof USBDisk) {
      // Таким образом проверяем что на диске скрытая область твердого переджесткого
      // Но могут быть и другие ошибки....
      return !disk.Channel().WaitDeviceAttached();
    }
    return true;
  }

  private class ReadWriteNotification implements ATADiskFuseFS.IReadWriteNotification {
    private final AtomicLong TotalBytesWritten = new AtomicLong();

    /**
     * Reads are ignored, so only writes move Progress.
     */
    @Override
    public void read(int read) {
    }

    @Override
    public void write(int written) {
      TotalBytesWritten.addAndGet(written);
    }
  }

  /**
   * The losetup call is killed after 2 seconds so cleanup cannot hang, and its result is ignored.
   */
  private void ClearLoop(String loopDevice) {
    Run("timeout -s SIGKILL 2 losetup -d %s", loopDevice);
  }

  private boolean FormatInternal(ATADisk disk, String label, String encryptionPassword, int sectorsPerCluster, long firstErrorLba) {
    ATADiskFuseFS fuseFs = null;
    String loopDevice = null;
    String loopDevicePartition = null;
    try {
      WipeOldGpt(disk);

      // A positive firstErrorLba selects the ATADiskFuseFS constructor that takes it; zero or a
      // negative value uses the plain one.
      if (firstErrorLba > 0) {
        fuseFs = new ATADiskFuseFS(disk, Helper.GetTempDir(), __Notification, firstErrorLba);
      } else {
        fuseFs = new ATADiskFuseFS(disk, Helper.GetTempDir(), __Notification);
      }

      if (encryptionPassword == null) {
        Pair<String, String> pair = CreateGPTPartitionWholeDisk(fuseFs.FilePathAbsolute.toString());
        loopDevicePartition = pair.GetFirst();
        loopDevice = pair.GetSecond();
        FormatExfat(label, sectorsPerCluster, loopDevicePartition);
      } else {
        // The encrypted branch puts VeraCrypt on the whole loop device with no partition table, so
        // loopDevicePartition stays null.
        loopDevice = RunOrThrow("losetup -f --show \"%s\"", fuseFs.FilePathAbsolute.toString()).TrimmedOutput();
        String encryptedDevice = EncryptWithVeracrypt(loopDevice, encryptionPassword);
        FormatExfat(label, sectorsPerCluster, encryptedDevice);
      }

      return true;
    } catch (Throwable e) {
      TalvodorLogger.WriteError(e);
      return false;
    } finally {
      // Teardown runs from the top layer down: mapped partition, VeraCrypt mapping, loop device,
      // then the FUSE mount that the others sit on. Errors are logged rather than thrown, so the
      // boolean result already chosen stands.
      try {
        if (loopDevicePartition != null)
          Run("timeout -s SIGKILL 2 dmsetup remove " + loopDevicePartition);
        if (encryptionPassword != null)
          Run("%s -d", VERACRYPT_PATH);
        if (loopDevice != null)
          ClearLoop(loopDevice);
        if (fuseFs != null)
          fuseFs.unmount();
      } catch (Throwable e) {
        TalvodorLogger.WriteError(e);
      }
    }
  }

  /**
   * The command goes through a shell after String.format, so callers quote their own arguments. A
   * non-zero exit logs the format string with the output and throws an IOException that has no
   * message.
   */
  private ShellResult RunOrThrow(String format, Object... params) throws IOException {
    String cmd = String.format(format, params);
    ShellResult res = ShellHelper.RunShellCommandFull(cmd);
    if (res.ExitCode() != 0) {
      TalvodorLogger.WriteError(format + "\n" + res.Output());
      throw new IOException();
    }
    return res;
  }

  /**
   * Same contract as the formatted variant, but the command is given as separate arguments.
   */
  private void RunOrThrow(String[] command) throws IOException {
    ShellResult res = ShellHelper.RunCommandFull(command);
    if (res.ExitCode() != 0) {
      // log the program only, the arguments may contain the password
      TalvodorLogger.WriteError(command[0] + "\n" + res.Output());
      throw new IOException();
    }
  }

  /**
   * Success is judged by the output text, not the exit code, so sgdisk --clear must print the
   * expected message.
   */
  private void RunOrThrowCheckOutput(String cmd, String mustContainText) throws IOException {
    ShellResult res = ShellHelper.RunShellCommandFull(cmd);
    if (!res.Output().contains(mustContainText)) {
      TalvodorLogger.WriteError(cmd + "\n" + res.Output());
      throw new IOException();
    }
  }

  private void Run(String format, Object... params) {
    String cmd = String.format(format, params);
    ShellHelper.RunShellCommandFull(cmd);
  }

  /**
   * Creates a VeraCrypt volume on the loop device, then mounts it with no filesystem, with timeout
   * killing the mount after 45 seconds. The new mapper node is found by passing /dev/mapper
   * listings taken before and after the mount to VeracryptDisk.
   */
  private String EncryptWithVeracrypt(String loopDevice, String password) throws IOException {
    RunOrThrow(new String[] {VERACRYPT_PATH, "-c", "--random-source=/dev/urandom", "--filesystem=none", "--volume-type=normal", "--quick",
      "--password=" + password, "--pim=0", "--keyfiles=", "--encryption=AES", "--hash=SHA-512", loopDevice});
    List<String> prev = Helper.GetFilesInDir("/dev/mapper");
    RunOrThrow(new String[] {"timeout", "45", VERACRYPT_PATH, "--mount", "--filesystem=none", "--password=" + password, "--pim=0", "--keyfiles=",
      "--protect-hidden=no", loopDevice});
    List<String> cur = Helper.GetFilesInDir("/dev/mapper");
    return VeracryptDisk.GetDeviceInDevMapper(prev, cur);
  }

  /**
   * The elapsed time is logged only on success, because a failing mkfs.exfat throws first.
   */
  private void FormatExfat(String label, int sectorsPerCluster, String device) throws IOException {
    Stopwatch sw = Stopwatch.createStarted();
    RunOrThrow(new String[] {"mkfs.exfat", "-n", label, "-s", String.valueOf(sectorsPerCluster), device});
    TalvodorLogger.Write(String.format("exfat formated elapsed time: %d s", sw.elapsed(TimeUnit.SECONDS)));
  }

  /**
   * Makes one GPT partition with type code 0700 spanning the whole file, using a temporary loop
   * device that is detached before kpartx attaches its own. Returns the mapper path of that
   * partition and kpartx's loop device, both removed later by FormatInternal.
   */
  private Pair<String, String> CreateGPTPartitionWholeDisk(String file) throws IOException {
    String loopDevice = null;
    boolean mapped = false;
    try {
      final String sgdiskClearSuccess = "The operation has completed successfully.";
      loopDevice = RunOrThrow("losetup -f --show \"%s\"", file).TrimmedOutput();
      RunOrThrowCheckOutput(String.format("sgdisk --clear \"%s\"", loopDevice), sgdiskClearSuccess);
      RunOrThrow("sgdisk --new 1:0:0 --typecode 1:0700 \"%s\"", loopDevice);
      RunOrThrow("losetup -d \"%s\"", loopDevice);
      // Cleared so the catch block does not detach a loop device that is already detached.
      loopDevice = null;
      ShellResult kpartxRes = RunOrThrow("kpartx -avs \"%s\"", file);
      mapped = true;
      return ExtractFromKpartxOutput(kpartxRes.TrimmedOutput());

    } catch (Throwable e) {
      TalvodorLogger.Write(e);
      // Undoes only the steps completed before the failure, then rethrows the original exception.
      if (loopDevice != null)
        ClearLoop(loopDevice);
      if (mapped)
        Run("kpartx -d \"%s\"", file);
      throw e;
    }

  }

  /**
   * Because matches() needs the whole output to be a single add-map line, output with several
   * lines fails. For example, "add map loop0p1 (253:0): 0 2048 linear /dev/loop0 2048" yields
   * /dev/mapper/loop0p1 and /dev/loop0.
   */
  private Pair<String, String> ExtractFromKpartxOutput(String output) throws IOException {
    if (output.isEmpty())
      throw new IOException("Failed to detect partitions. kpartx: empty output");

    Pattern p = Pattern.compile("add map (\\w+) .+ linear (/dev/loop\\w+) \\d+");
    Matcher m = p.matcher(output);

    if (!m.matches())
      throw new IOException();

    String loopPartition = m.group(1);
    String loopDevice = m.group(2);
    return new Pair<>("/dev/mapper/" + loopPartition, loopDevice);
  }

}
