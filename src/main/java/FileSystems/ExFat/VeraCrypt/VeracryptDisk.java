/*
 * Opens a VeraCrypt volume on a disk as a disk of its own. The constructor exposes the disk's
 * sectors as a FUSE file, attaches a loop device to it, mounts it with veracrypt, finds the mapper
 * device that appears and opens it as a FileChannel. Sector reads and writes are positioned
 * transfers on that channel. Close shuts the channel and then undoes the mount, the loop device
 * and FUSE, the same teardown that a failed constructor runs.
 */
package FileSystems.ExFat.VeraCrypt;

import DalmeTix.ATADisk;

import Common.Helper;
import Common.ShellHelper;
import Common.ShellResult;
import Common.TalvodorLogger;

import FileSystems.ExFat.Format.ExFatFormatter;
import FileSystems.Fuse.ATADiskFuseFS;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * The unlocked VeraCrypt volume of a disk (as ExFatFormatter makes it: no partition table, no file system of
 * VeraCrypt's own), read and written through its /dev/mapper device. The disk reaches veracrypt as a loop device
 * over the disk's file in a FUSE file system.
 */
public class VeracryptDisk extends ATADisk {

  private final ATADisk __UnderlyingDisk;
  private final ATADiskFuseFS __FuseFs;
  private final String __LoopDevice;
  private final FileChannel __Volume;
  private final long __Size;
  private final Object __Lock = new Object();

  public VeracryptDisk(ATADisk disk, String password) throws IOException {
    super(disk.Channel(), disk.Location(), disk.OSDeviceId(), disk.IdentifyData());
    __UnderlyingDisk = disk;
    // The read and write notifications are ignored.
    __FuseFs = new ATADiskFuseFS(disk, Helper.GetTempDir(), new ATADiskFuseFS.IReadWriteNotification() {
      @Override
      public void read(int read) {
      }

      @Override
      public void write(int written) {
      }
    });
    String loopDevice = null;
    try {
      // losetup -f --show picks the first free loop device and prints its name.
      loopDevice = RunOrThrow("losetup -f --show \"%s\"", __FuseFs.FilePathAbsolute.toString()).TrimmedOutput();
      // The listing is taken before the mount, so the new mapper device can be told apart
      // afterwards.
      List<String> before = Helper.GetFilesInDir("/dev/mapper");
      // timeout stops a mount that takes longer than 45 seconds.
      RunOrThrow(new String[] {"timeout", "45", ExFatFormatter.VERACRYPT_PATH, "--mount", "--filesystem=none", "--password=" + password, "--pim=0",
          "--keyfiles=", "--protect-hidden=no", loopDevice});
      String volume = GetDeviceInDevMapper(before, Helper.GetFilesInDir("/dev/mapper"));
      __Size = Long.parseLong(RunOrThrow("blockdev --getsize64 %s", volume).TrimmedOutput());
      __Volume = FileChannel.open(Path.of(volume), StandardOpenOption.READ, StandardOpenOption.WRITE);
      __LoopDevice = loopDevice;
    } catch (IOException | RuntimeException ex) {
      // Undoes whatever was set up; when losetup failed, loopDevice is null and only FUSE is
      // unmounted.
      Dismount(loopDevice);
      throw ex;
    }
  }

  /**
   * Returns the first name in after that is missing from before, so with several new names, the
   * order of after decides.
   */
  public static String GetDeviceInDevMapper(List<String> before, List<String> after) throws IOException {
    for (String name : after)
      if (!before.contains(name))
        return "/dev/mapper/" + name;
    throw new IOException("No new device in /dev/mapper");
  }

  private static ShellResult RunOrThrow(String format, Object... params) throws IOException {
    ShellResult result = ShellHelper.RunShellCommandFull(String.format(format, params));
    if (result.ExitCode() != 0)
      throw new IOException(format + "\n" + result.Output());
    return result;
  }

  private static void RunOrThrow(String[] command) throws IOException {
    ShellResult result = ShellHelper.RunCommandFull(command);
    if (result.ExitCode() != 0)
      // the program only: the arguments may hold the password
      throw new IOException(command[0] + "\n" + result.Output());
  }

  private void Dismount(String loopDevice) {
    // Any Throwable is logged rather than thrown, but a failure in one step skips the steps after
    // it.
    try {
      if (loopDevice != null) {
        ShellHelper.RunShellCommandFull(String.format("%s -d \"%s\"", ExFatFormatter.VERACRYPT_PATH, loopDevice));
        // The loop device is killed if detaching it takes more than 2 seconds.
        ShellHelper.RunShellCommandFull(String.format("timeout -s SIGKILL 2 losetup -d %s", loopDevice));
      }
      __FuseFs.unmount();
    } catch (Throwable ex) {
      TalvodorLogger.WriteError(ex);
    }
  }

  public void SetUnderlyingDiskAsChannelMasterDevice() {
    Channel().SetMasterDevice(__UnderlyingDisk);
  }

  @Override
  public void Close(int deviceId) {
    try {
      __Volume.close();
    } catch (IOException ex) {
      TalvodorLogger.WriteError(ex);
    }
    Dismount(__LoopDevice);
  }

  @Override
  protected long SectorCountInternal() {
    // A trailing partial sector is dropped.
    return __Size / SectorSize();
  }

  // its reads come back through FUSE to the underlying disk, which takes the channel's lock
  @Override
  public Object ChannelCommandLock() {
    return __Lock;
  }

  @Override
  public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
    return Transfer(buffer, LBA, LBCount, false);
  }

  @Override
  public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
    return Transfer(buffer, LBA, LBCount, true);
  }

  private int Transfer(ByteBuffer buffer, long LBA, int LBCount, boolean write) {
    // A range past the volume's end fails without any I/O.
    if (LBA + LBCount > SectorCount())
      return -1;
    // Working on a slice leaves the caller's buffer position unchanged.
    ByteBuffer data = buffer.slice().limit(LBCount * SectorSize());
    try {
      while (data.hasRemaining()) {
        // The offset follows the slice's position, so a partial transfer resumes where it stopped:
        // with 512-byte sectors, LBA 10 and 300 bytes done, the next offset is 5420.
        long offset = LBA * SectorSize() + data.position();
        if ((write ? __Volume.write(data, offset) : __Volume.read(data, offset)) < 0)
          return -1;
      }
      return 0;
    } catch (IOException ex) {
      TalvodorLogger.Write(ex);
      return -1;
    }
  }
}
