/*
 * Exposes a disk through FUSE as a root folder holding one regular file, disk.img. The constructor
 * makes a new folder under tempDir and mounts there, and unmount removes the mount and then the
 * folder. Reads and writes of the file are cut off at its size and pass through an
 * ATADiskBlockDevice at the same byte offsets. Each successful transfer reports its byte count to
 * the notification.
 */
package FileSystems.Fuse;

import DalmeTix.ATADisk;

import FileSystems.BlockDevice.ATADiskBlockDevice;

import jnr.ffi.Pointer;
import jnr.ffi.types.off_t;
import jnr.ffi.types.size_t;
import ru.serce.jnrfuse.ErrorCodes;
import ru.serce.jnrfuse.FuseFillDir;
import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FileStat;
import ru.serce.jnrfuse.struct.FuseFileInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The disk as one regular file of a FUSE file system mounted in a new folder of tempDir, so that losetup, kpartx,
 * mkfs and veracrypt can work on it. With firstErrorLba the file holds only the sectors before it.
 */
public class ATADiskFuseFS extends FuseStubFS {

  public interface IReadWriteNotification {
    void read(int read);

    void write(int written);
  }

  private static final String FILE_NAME = "disk.img";

  public final Path FilePathAbsolute;

  private final ATADiskBlockDevice __Device;
  private final IReadWriteNotification __Notification;
  private final long __Size;

  public ATADiskFuseFS(ATADisk disk, String tempDir, IReadWriteNotification notification) throws IOException {
    this(disk, tempDir, notification, disk.SectorCount());
  }

  public ATADiskFuseFS(ATADisk disk, String tempDir, IReadWriteNotification notification, long firstErrorLba) throws IOException {
    __Device = new ATADiskBlockDevice(disk);
    __Notification = notification;
    // The file size is measured in bytes. 1000 sectors of 512 bytes give 512000.
    __Size = firstErrorLba * disk.SectorSize();
    // Each instance gets its own new folder, named with the prefix "disk-", so mounts do not
    // collide.
    Path mountPoint = Files.createTempDirectory(Path.of(tempDir), "disk-");
    FilePathAbsolute = mountPoint.resolve(FILE_NAME).toAbsolutePath();
    // The mount is requested without blocking and without debug output, with no extra FUSE
    // options.
    mount(mountPoint, false, false, new String[0]);
  }

  public void unmount() throws IOException {
    umount();
    // The mount folder is deleted only after umount has returned.
    Files.deleteIfExists(FilePathAbsolute.getParent());
  }

  @Override
  public int getattr(String path, FileStat stat) {
    if (path.equals("/")) {
      stat.st_mode.set(FileStat.S_IFDIR | 0755);
      stat.st_nlink.set(2);
    } else if (path.equals("/" + FILE_NAME)) {
      stat.st_mode.set(FileStat.S_IFREG | 0644);
      stat.st_nlink.set(1);
      stat.st_size.set(__Size);
    } else
      return -ErrorCodes.ENOENT();
    return 0;
  }

  @Override
  public int readdir(String path, Pointer buf, FuseFillDir filter, @off_t long offset, FuseFileInfo fi) {
    // The path and offset are ignored, so every listing shows the same three names.
    filter.apply(buf, ".", null, 0);
    filter.apply(buf, "..", null, 0);
    filter.apply(buf, FILE_NAME, null, 0);
    return 0;
  }

  @Override
  public int open(String path, FuseFileInfo fi) {
    return path.equals("/" + FILE_NAME) ? 0 : -ErrorCodes.ENOENT();
  }

  @Override
  public int read(String path, Pointer buf, @size_t long size, @off_t long offset, FuseFileInfo fi) {
    // The request is clipped to the file size. With a 512000-byte file, 4096 bytes asked at offset
    // 511000 give 1000 bytes, and an offset at or past the end gives 0.
    int length = (int) Math.max(0, Math.min(size, __Size - offset));
    byte[] data = new byte[length];
    try {
      __Device.read(offset, ByteBuffer.wrap(data));
    } catch (IOException ex) {
      // On a device error nothing is copied to FUSE and the notification is not called.
      return -ErrorCodes.EIO();
    }
    buf.put(0, data, 0, length);
    __Notification.read(length);
    return length;
  }

  @Override
  public int write(String path, Pointer buf, @size_t long size, @off_t long offset, FuseFileInfo fi) {
    // Bytes past the file size are dropped, and the shorter length is returned to FUSE.
    int length = (int) Math.max(0, Math.min(size, __Size - offset));
    byte[] data = new byte[length];
    buf.get(0, data, 0, length);
    try {
      __Device.write(offset, ByteBuffer.wrap(data));
    } catch (IOException ex) {
      return -ErrorCodes.EIO();
    }
    __Notification.write(length);
    return length;
  }
}
