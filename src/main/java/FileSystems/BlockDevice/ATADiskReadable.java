package FileSystems.BlockDevice;

import Common.IReadable;

import java.io.IOException;
import java.nio.ByteBuffer;

// The first size bytes of a block device, for a reader of the file whose clusters the device lines up
public class ATADiskReadable implements IReadable {

  private final ATADiskBlockDevice __Device;
  private final long __Size;

  public ATADiskReadable(ATADiskBlockDevice device, long size) {
    __Device = device;
    __Size = size;
  }

  @Override
  public int Read(ByteBuffer buffer, long offset) throws IOException {
    int length = (int) Math.max(0, Math.min(buffer.remaining(), __Size - offset));
    __Device.read(offset, buffer.slice().limit(length));
    buffer.position(buffer.position() + length);
    return length;
  }

  @Override
  public long Size() {
    return __Size;
  }
}
