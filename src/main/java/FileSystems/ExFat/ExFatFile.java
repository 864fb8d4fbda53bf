/*
 * Presents one entry set as both a directory entry and a file. It reads the set's little-endian
 * fields in place: attributes at byte 4, timestamps at bytes 8, 12 and 16, flags at byte 33, name
 * length at byte 35, first cluster at byte 52, length at byte 56, and name characters from byte
 * 66. Runs asks ExFat.Chain for the clusters once and keeps the result. Reads and writes go
 * through ExFat.Transfer over those runs, and a write past the end first grows the file through
 * ExFat.Resize. Store writes the changed set back into the parent directory at this file's slot.
 */
package FileSystems.ExFat;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

// A file or directory of the root: its entry set (file, stream extension, names) and, once asked for, its clusters
public class ExFatFile implements FsDirectoryEntry, FsFile {

  private final ExFatDirectory __Parent;
  private final int __Slot;
  private final byte[] __Set;
  private final ByteBuffer __Fields;
  /**
   * This stays null until Runs first computes it, and later calls reuse the list.
   */
  private List<long[]> __Runs;

  ExFatFile(ExFatDirectory parent, int slot, byte[] set) {
    __Parent = parent;
    __Slot = slot;
    __Set = set;
    __Fields = ByteBuffer.wrap(set).order(ByteOrder.LITTLE_ENDIAN);
  }

  List<long[]> Runs() throws IOException {
    int clusterSize = __Parent.ExFat().ClusterSize();
    // The cluster count is the length rounded up to whole clusters. Length 5000 with 4096-byte
    // clusters gives 2 clusters, and length 0 gives 0. Flag bit 2 of byte 33 is passed on to
    // Chain.
    if (__Runs == null)
      __Runs = __Parent.ExFat().Chain(__Fields.getInt(52) & 0xFFFFFFFFL, (getLength() + clusterSize - 1) / clusterSize, (__Fields.get(33) & 2) != 0);
    return __Runs;
  }

  // writes the entry set with the length and the clusters now held
  void Store(long length) throws IOException {
    List<long[]> runs = Runs();
    // The flags become 3 when the clusters form one run and 1 otherwise. The first cluster is
    // taken from the first run, or 0 when there are none. Both length fields, at bytes 40 and 56,
    // get the same value.
    __Fields.put(33, (byte) (runs.size() == 1 ? 3 : 1)).putLong(40, length).putInt(52, runs.isEmpty() ? 0 : (int) runs.get(0)[0]).putLong(56, length);
    // The modification time is written before SetChecksum reads the set, so the checksum stored at
    // byte 2 covers the new time and lengths.
    __Fields.putInt(12, ExFat.Timestamp(System.currentTimeMillis())).putShort(2, ExFat.SetChecksum(__Set));
    __Parent.Write(__Slot, __Set);
  }

  // where the file's one run of clusters starts on the disk
  public long DiskOffset() throws IOException {
    List<long[]> runs = Runs();
    if (runs.size() > 1)
      throw new ExFatFileCreationException(getName() + " is not in one run of clusters");
    // A file with no clusters reports offset 0.
    return runs.isEmpty() ? 0 : __Parent.ExFat().ClusterOffset(runs.get(0)[0]);
  }

  @Override
  public String getName() {
    char[] name = new char[__Set[35] & 0xFF];
    for (int i = 0; i < name.length; i++)
      name[i] = __Fields.getChar(66 + i / 15 * 32 + i % 15 * 2);
    return new String(name);
  }

  @Override
  public FsDirectory getParent() {
    return __Parent;
  }

  @Override
  public long getLastModified() {
    return ExFat.Millis(__Fields.getInt(12));
  }

  @Override
  public long getCreated() {
    return ExFat.Millis(__Fields.getInt(8));
  }

  @Override
  public long getLastAccessed() {
    return ExFat.Millis(__Fields.getInt(16));
  }

  @Override
  public boolean isFile() {
    // The entry is a directory when attribute bit 0x10 is set.
    return (__Fields.getShort(4) & 0x10) == 0;
  }

  @Override
  public boolean isDirectory() {
    return !isFile();
  }

  @Override
  public void setName(String newName) {
    throw new UnsupportedOperationException("Files are not renamed on exFAT");
  }

  @Override
  public void setLastModified(long lastModified) {
    throw new UnsupportedOperationException("Times are set by the writes");
  }

  @Override
  public FsFile getFile() {
    if (isDirectory())
      throw new UnsupportedOperationException(getName() + " is a directory");
    return this;
  }

  @Override
  public FsDirectory getDirectory() {
    throw new UnsupportedOperationException("Only the root directory is read");
  }

  @Override
  public boolean isDirty() {
    return false;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public long getLength() {
    return __Fields.getLong(56);
  }

  @Override
  public void setLength(long length) throws IOException {
    // A length can only grow or stay the same.
    if (length < getLength())
      throw new UnsupportedOperationException("Files are not shortened on exFAT");
    __Parent.ExFat().Resize(this, length, false);
  }

  @Override
  public void read(long offset, ByteBuffer dest) throws IOException {
    // A read that would pass the length fails before any byte is moved.
    if (offset + dest.remaining() > getLength())
      throw new EOFException("Reading past the end of " + getName());
    __Parent.ExFat().Transfer(Runs(), offset, dest, false);
  }

  @Override
  public void write(long offset, ByteBuffer src) throws IOException {
    // A write that reaches past the end grows the file first, so the transfer that follows stays
    // inside it.
    if (offset + src.remaining() > getLength())
      setLength(offset + src.remaining());
    __Parent.ExFat().Transfer(Runs(), offset, src, true);
  }

  @Override
  public void flush() {
  }
}
