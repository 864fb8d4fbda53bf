/*
 * Builds a directory from the raw bytes of its clusters. It reads them as 32-byte slots and makes
 * one ExFatFile from each entry set that begins with type 0x85. Name lookups compare the ExFat's
 * upcased forms. FindFreeSlots and Write give new entry sets a place. Write puts them back through
 * ExFat.Transfer at the slot's byte offset within the directory's runs.
 */
package FileSystems.ExFat;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

// The root directory as read from the disk: its files and directories (entry sets of type 0x85)
public class ExFatDirectory implements FsDirectory {

  private final ExFat __ExFat;
  private final List<long[]> __Runs;
  private final byte[] __Data;
  private final List<FsDirectoryEntry> __Entries = new ArrayList<>();

  ExFatDirectory(ExFat exFat, List<long[]> runs, byte[] data) {
    __ExFat = exFat;
    __Runs = runs;
    __Data = data;
    // Scanning ends at the end of the data or at the first slot whose type byte is 0, so slots
    // after that one are never read.
    for (int slot = 0; slot * 32 < data.length && data[slot * 32] != 0; slot++) {
      if (data[slot * 32] == (byte) 0x85) {
        int secondaries = data[slot * 32 + 1] & 0xFF;
        // Byte 1 of the primary entry counts its secondaries. With 2 secondaries at slot 0, bytes
        // 0 to 96 are copied as that file's set.
        __Entries.add(new ExFatFile(this, slot, Arrays.copyOfRange(data, slot * 32, (slot + 1 + secondaries) * 32)));
        // This skips the secondaries so they are not read as primaries. With 2 secondaries at slot
        // 0 the loop goes on at slot 3.
        slot += secondaries;
      }
    }
  }

  ExFat ExFat() {
    return __ExFat;
  }

  List<long[]> Runs() {
    return __Runs;
  }

  byte[] Data() {
    return __Data;
  }

  // the first of count unused entries in a row, or -1
  int FindFreeSlots(int count) {
    for (int slot = 0, free = 0; slot * 32 < __Data.length; slot++) {
      // A slot is counted free when bit 0x80 of its type byte is clear, and any used slot starts
      // the count again. With count 3 and slots 4, 5 and 6 free, the result is 6 - 3 + 1 = 4.
      free = (__Data[slot * 32] & 0x80) == 0 ? free + 1 : 0;
      if (free == count)
        return slot - count + 1;
    }
    return -1;
  }

  void Write(int slot, byte[] entries) throws IOException {
    __ExFat.Transfer(__Runs, slot * 32L, ByteBuffer.wrap(entries), true);
  }

  public boolean hasEntry(String name) {
    return getEntry(name) != null;
  }

  @Override
  public FsDirectoryEntry getEntry(String name) {
    // Matching ignores case as ExFat.UpCase defines it, and the first entry found wins.
    String upCase = __ExFat.UpCase(name);
    for (FsDirectoryEntry entry : __Entries)
      if (__ExFat.UpCase(entry.getName()).equals(upCase))
        return entry;
    return null;
  }

  @Override
  public Iterator<FsDirectoryEntry> iterator() {
    return __Entries.iterator();
  }

  @Override
  public FsDirectoryEntry addFile(String name) throws IOException {
    // The file is made through ExFat.CreateFile with length 0.
    return __ExFat.CreateFile(name, 0, false);
  }

  @Override
  public FsDirectoryEntry addDirectory(String name) {
    throw new UnsupportedOperationException("Only files are made on exFAT");
  }

  @Override
  public void remove(String name) {
    throw new UnsupportedOperationException("Files are not removed from exFAT");
  }

  @Override
  public void flush() {
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }
}
