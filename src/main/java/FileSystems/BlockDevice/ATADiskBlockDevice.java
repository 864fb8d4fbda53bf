/*
 * Serves the fs library's byte-offset reads and writes with whole-sector transfers. Each request
 * is split into chunks no larger than a copy buffer, and every transfer holds the disk's channel
 * command lock.
 */
package FileSystems.BlockDevice;

import DalmeTix.ATADisk;

import Common.Buffers.CopyBufferManager;

import de.waldheinz.fs.BlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;

// Byte-addressed access to a disk's sectors; writes that cover part of a sector read it first.
// Runs the disk's own sector transfer, so that a command factory set on the disk by a ComplexAtaDisk is not used.
public class ATADiskBlockDevice implements BlockDevice {

  /**
   * Used for reads only; writes run with the disk's own timeout.
   */
  private static final int TIMEOUT = 20000;

  private final ATADisk __Disk;
  private boolean __Closed;

  public ATADiskBlockDevice(ATADisk disk) {
    __Disk = disk;
  }

  @Override
  public long getSize() {
    return __Disk.SectorCount() * __Disk.SectorSize();
  }

  @Override
  public void read(long devOffset, ByteBuffer dest) throws IOException {
    int sectorSize = __Disk.SectorSize();
    while (dest.hasRemaining()) {
      // With 512-byte sectors, offset 1000 and 100 bytes wanted: skip is 488, count is
      // (488+100+511)/512 = 2 sectors from LBA 1, and length is min(1024-488, 100) = 100.
      int skip = (int) (devOffset % sectorSize);
      int count = Math.min((skip + dest.remaining() + sectorSize - 1) / sectorSize, CopyBufferManager.BUFFER_SIZE / sectorSize);
      ByteBuffer data = Transfer(ByteBuffer.allocateDirect(count * sectorSize), devOffset / sectorSize, count, false);
      int length = Math.min(count * sectorSize - skip, dest.remaining());
      // An absolute put from the skip offset, after which the position moves past the copied
      // bytes.
      dest.put(dest.position(), data, skip, length).position(dest.position() + length);
      devOffset += length;
    }
  }

  @Override
  public void write(long devOffset, ByteBuffer src) throws IOException {
    int sectorSize = __Disk.SectorSize();
    while (src.hasRemaining()) {
      int skip = (int) (devOffset % sectorSize);
      int count = Math.min((skip + src.remaining() + sectorSize - 1) / sectorSize, CopyBufferManager.BUFFER_SIZE / sectorSize);
      int length = Math.min(count * sectorSize - skip, src.remaining());
      ByteBuffer data = ByteBuffer.allocateDirect(count * sectorSize);
      // Only a chunk that doesn't fill its sectors exactly is read first, so the bytes around the
      // new data keep the disk's contents; an aligned 1024-byte write at offset 0 skips the read.
      if (length != data.capacity())
        Transfer(data, devOffset / sectorSize, count, false);
      data.put(skip, src, src.position(), length);
      Transfer(data, devOffset / sectorSize, count, true);
      src.position(src.position() + length);
      devOffset += length;
    }
  }

  private ByteBuffer Transfer(ByteBuffer data, long LBA, int count, boolean write) throws IOException {
    int result;
    // Holding the disk's channel command lock keeps other commands that take the same lock from
    // running in between.
    synchronized (__Disk.ChannelCommandLock()) {
      result = write ? __Disk.DoWriteSectors(data, __Disk.DeviceHandle(), __Disk.LBA48Supported(), LBA, count)
          : __Disk.DoReadSectors(data, __Disk.DeviceHandle(), __Disk.LBA48Supported(), true, LBA, count, TIMEOUT);
    }
    // Any nonzero code from the sector transfer, such as -1, becomes an IOException that names it.
    if (result != 0)
      throw new IOException(String.format("%s of %d sectors at LBA %d failed: %d", write ? "Write" : "Read", count, LBA, result));
    return data;
  }

  @Override
  public void flush() {
  }

  @Override
  public int getSectorSize() {
    return __Disk.SectorSize();
  }

  @Override
  public void close() {
    // Only marks the device closed; the disk and its handle are left as they are.
    __Closed = true;
  }

  @Override
  public boolean isClosed() {
    return __Closed;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }
}
