/*
 * Reads and extends an exFAT volume on an ATA disk through a block device. The constructor finds
 * the boot sector, derives the FAT, heap and cluster geometry from it, then loads the allocation
 * bitmap and up-case table named in the root directory. CreateFile writes an entry set into the
 * root, and Resize allocates clusters through Append, which marks them with SetUsed and links them
 * with WriteFat when a file has more than one run. All file data moves through Transfer, which
 * maps byte offsets onto runs. Nothing is cached between calls: Root re-reads the directory from
 * disk each time.
 */
package FileSystems.ExFat;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;

import FileSystems.BlockDevice.ATADiskBlockDevice;

import de.waldheinz.fs.AbstractFileSystem;
import de.waldheinz.fs.FileSystem;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * exFAT on a disk, or in the first partition of its GPT. Only the root directory is used. Every change goes to the
 * disk at once, under the disk's lock, so that all ExFat objects of one disk see the same volume.
 * A file's clusters are kept as runs {first cluster, count}; a file of one run has no FAT chain.
 */
public class ExFat extends AbstractFileSystem {

  /**
   * End-of-chain FAT value, also written after a chain's last run.
   */
  private static final int EOC = 0xFFFFFFFF;

  private final ATADisk __Disk;
  private final ATADiskBlockDevice __Device;
  /**
   * Byte offsets from the start of the disk, including the partition's start when the volume sits
   * in a GPT.
   */
  private final long __FatOffset;
  private final long __HeapOffset;
  private final int __ClusterSize;
  private final long __ClusterCount;
  private final long __RootCluster;
  /**
   * Cluster runs of the allocation bitmap; bit n of it stands for cluster n + 2.
   */
  private final List<long[]> __Bitmap;
  /**
   * Maps every UTF-16 code unit to its upper case, indexed directly by char.
   */
  private final char[] __UpCase = new char[0x10000];

  public ExFat(ATADisk disk) throws ATADeviceException, ExFATForeginFormatException {
    super(false);
    __Disk = disk;
    __Device = new ATADiskBlockDevice(disk);
    try {
      long volume = 0;
      // Read returns a flipped little-endian buffer, so getInt and getLong below decode exFAT's
      // little-endian fields.
      ByteBuffer boot = Read(0, 512);
      // Falls back to GPT only when sector 0 is not exFAT and sector 1 carries the GPT header
      // signature.
      if (!IsExFat(boot) && new String(Read(disk.SectorSize(), 8).array(), StandardCharsets.US_ASCII).equals("EFI PART")) {
        // Byte 72 of the GPT header gives the starting LBA of the partition entries, and byte 32
        // of the first entry gives its first LBA; both are converted to byte offsets.
        long entries = Read(disk.SectorSize() + 72, 8).getLong() * disk.SectorSize();
        volume = Read(entries + 32, 8).getLong() * disk.SectorSize();
        boot = Read(volume, 512);
      }
      if (!IsExFat(boot))
        throw new ExFATForeginFormatException("No exFAT on " + disk.GetInformationId());
      // Byte 108 is the log2 of the sector size. For example, shift 9 turns a FAT offset of 2048
      // sectors into 1048576 bytes.
      int sectorShift = boot.get(108);
      __FatOffset = volume + ((boot.getInt(80) & 0xFFFFFFFFL) << sectorShift);
      __HeapOffset = volume + ((boot.getInt(88) & 0xFFFFFFFFL) << sectorShift);
      // The shift binds after the addition: sector shift 9 plus cluster shift 6 gives 1 << 15, or
      // 32768-byte clusters.
      __ClusterSize = 1 << sectorShift + boot.get(109);
      // The mask reads these 32-bit fields as unsigned.
      __ClusterCount = boot.getInt(92) & 0xFFFFFFFFL;
      __RootCluster = boot.getInt(96) & 0xFFFFFFFFL;

      List<long[]> bitmap = null;
      ByteBuffer upCase = null;
      byte[] root = Root().Data();
      // Entries are 32 bytes each, and a type byte of 0 marks the end of the directory.
      for (int i = 0; i < root.length && root[i] != 0; i += 32) {
        ByteBuffer entry = ByteBuffer.wrap(root, i, 32).slice().order(ByteOrder.LITTLE_ENDIAN);
        // Type 0x81 is the allocation bitmap and 0x82 the up-case table; both give the first
        // cluster at byte 20 and the length at byte 24, and both chains are followed through the
        // FAT.
        if (root[i] == (byte) 0x81)
          bitmap = Chain(entry.getInt(20) & 0xFFFFFFFFL, 0, false);
        else if (root[i] == (byte) 0x82)
          upCase = ByteBuffer.wrap(Read(Chain(entry.getInt(20) & 0xFFFFFFFFL, 0, false), entry.getLong(24))).order(ByteOrder.LITTLE_ENDIAN);
      }
      if (bitmap == null || upCase == null)
        throw new ExFATForeginFormatException("No allocation bitmap or up-case table on " + disk.GetInformationId());
      __Bitmap = bitmap;
      // Identity first, so any char past the table's end, or in a skipped range, maps to itself.
      for (int c = 0; c < __UpCase.length; c++)
        __UpCase[c] = (char) c;
      // The table is compressed: 0xFFFF followed by n skips n identity chars. For example, 0xFFFF,
      // 0x0061 leaves 0 to 0x60 unchanged and carries on at 0x61.
      for (int c = 0; upCase.remaining() >= 2 && c < __UpCase.length; ) {
        char value = upCase.getChar();
        if (value == 0xFFFF && upCase.remaining() >= 2)
          c += upCase.getChar();
        else
          __UpCase[c++] = value;
      }
    } catch (ExFATForeginFormatException ex) {
      // This exception is itself an IOException, so it is rethrown here before the next catch can
      // wrap it as an ATADeviceException.
      throw ex;
    } catch (IOException ex) {
      throw new ATADeviceException(ex.getMessage());
    }
  }

  private static boolean IsExFat(ByteBuffer boot) {
    // The file system name sits at bytes 3 to 10: "EXFAT" padded with three spaces.
    return new String(boot.array(), 3, 8, StandardCharsets.US_ASCII).equals("EXFAT   ");
  }

  public ExFatDirectory Root() throws IOException {
    // The root is always followed through the FAT, and its whole chain is read.
    List<long[]> runs = Chain(__RootCluster, 0, false);
    return new ExFatDirectory(this, runs, Read(runs, runs.stream().mapToLong(run -> run[1]).sum() * __ClusterSize));
  }

  public FileSystem FileSystem() {
    return this;
  }

  public FsFile GetOrCreateFile(String path, long size) throws IOException {
    // The lookup and the creation share the disk lock, so two callers cannot both create the same
    // file.
    synchronized (__Disk) {
      FsDirectoryEntry entry = Root().getEntry(path);
      return entry != null ? entry.getFile() : CreateFile(path, size, false);
    }
  }

  // contiguous: the file is to stay one run (an image file), placed at the start of the largest free run to grow there
  public ExFatFile CreateFile(String name, long length, boolean contiguous) throws IOException {
    if (name.length() > 255)
      throw new ExFATFileNameTooLongException("File name longer than 255 characters: " + name);
    synchronized (__Disk) {
      ExFatDirectory root = Root();
      FsDirectoryEntry existing = root.getEntry(name);
      // An existing file of a different size gets its own exception; one of the same size, or a
      // non-file entry, counts as already existing.
      if (existing != null && existing.isFile() && existing.getFile().getLength() != length)
        throw new ExFATFileExistsOtherSizeException("File exists with another size: " + name);
      if (existing != null)
        throw new ExFatFileAlreadyExists("File exists: " + name);
      // One stream-extension entry plus one name entry per 15 chars. A 20-char name gives 1 + 34 /
      // 15 = 3 secondaries, so 4 entries with the file entry.
      int secondaries = 1 + (name.length() + 14) / 15;
      int slot = root.FindFreeSlots(secondaries + 1);
      // While the root has no room, it grows by one cluster, its FAT chain is rewritten, and the
      // new cluster is zeroed so that it reads as empty entries; then the root is read again.
      while (slot < 0) {
        List<long[]> runs = root.Runs();
        Append(runs, 1, false);
        WriteFat(runs);
        long[] last = runs.get(runs.size() - 1);
        __Device.write(ClusterOffset(last[0] + last[1] - 1), ByteBuffer.allocate(__ClusterSize));
        root = Root();
        slot = root.FindFreeSlots(secondaries + 1);
      }
      byte[] set = new byte[(secondaries + 1) * 32];
      int now = Timestamp(System.currentTimeMillis());
      ByteBuffer entries = ByteBuffer.wrap(set).order(ByteOrder.LITTLE_ENDIAN);
      // The 0x85 file entry holds the secondary count at byte 1, attributes 0x20 at byte 4, and
      // the same timestamp at bytes 8, 12 and 16; bytes 2 and 3 stay zero here.
      entries.put(0, (byte) 0x85).put(1, (byte) secondaries).putShort(4, (short) 0x20).putInt(8, now).putInt(12, now).putInt(16, now);
      // The 0xC0 stream extension holds the name length at byte 35 and the name hash at byte 36.
      entries.put(32, (byte) 0xC0).put(35, (byte) name.length()).putShort(36, NameHash(name));
      // Char i goes into name entry i / 15, at byte 2 + 2 * (i % 15). For example, i = 16 lands at
      // 66 + 32 + 2 = 100.
      for (int i = 0; i < name.length(); i++)
        entries.put(64 + i / 15 * 32, (byte) 0xC1).putChar(66 + i / 15 * 32 + i % 15 * 2, name.charAt(i));
      ExFatFile file = new ExFatFile(root, slot, set);
      Resize(file, length, contiguous);
      return file;
    }
  }

  // grows a file; a contiguous file grows only into the free clusters right after it
  public void Resize(ExFatFile file, long length, boolean contiguous) throws IOException {
    synchronized (__Disk) {
      // Clusters needed minus clusters held, both rounded up. With 4096-byte clusters, growing
      // from 0 to 10000 bytes gives 3. When shrinking, more is 0 or less, so no cluster is
      // released and only the length is stored.
      long more = (length + __ClusterSize - 1) / __ClusterSize - (file.getLength() + __ClusterSize - 1) / __ClusterSize;
      List<long[]> runs = file.Runs();
      if (more > 0) {
        Append(runs, more, contiguous);
        // A single run is stored without a FAT chain.
        if (runs.size() > 1)
          WriteFat(runs);
      }
      file.Store(length);
    }
  }

  private void Append(List<long[]> runs, long count, boolean contiguous) throws IOException {
    long[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
    // The last run is extended in place when the clusters right after it are all free.
    if (last != null && FreeFrom(last[0] + last[1], count) == count) {
      SetUsed(last[0] + last[1], count);
      last[1] += count;
    } else if (last != null && contiguous)
      throw new ExFATNoFreeClustersException(String.format("No %d free clusters after cluster %d", count, last[0] + last[1] - 1));
    else {
      // Otherwise a new run is cut from the largest free run. If that run covers clusters 100 to
      // 199 and 10 are needed, a contiguous file starts at 100, leaving room to grow; any other
      // file takes 190 to 199.
      long[] scan = ScanBitmap();
      if (scan[2] < count)
        throw new ExFATNoFreeClustersException(String.format("No %d free clusters in a row", count));
      long[] run = {contiguous ? scan[1] : scan[1] + scan[2] - count, count};
      SetUsed(run[0], count);
      runs.add(run);
    }
  }

  /**
   * With contiguous set, this returns the single run {first, clusters} without reading the FAT, or
   * no run when clusters is 0. Otherwise it follows the FAT and merges consecutive clusters,
   * stopping at any value outside 2 to ClusterCount + 1. For example, 5→6→7→20→EOC gives
   * {5,3},{20,1}.
   */
  List<long[]> Chain(long first, long clusters, boolean contiguous) throws IOException {
    List<long[]> runs = new ArrayList<>();
    if (contiguous && clusters > 0)
      runs.add(new long[] {first, clusters});
    for (long cluster = first; !contiguous && cluster >= 2 && cluster < __ClusterCount + 2; cluster = Read(__FatOffset + 4 * cluster, 4).getInt() & 0xFFFFFFFFL) {
      long[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
      if (last != null && last[0] + last[1] == cluster)
        last[1]++;
      else
        runs.add(new long[] {cluster, 1});
    }
    return runs;
  }

  /**
   * Each cluster points to the next one in its run, and the run's last cluster points to the next
   * run's first cluster or to EOC. For {5,3},{20,1}, it writes 6, 7 and 20 at entries 5 to 7, then
   * EOC at entry 20.
   */
  private void WriteFat(List<long[]> runs) throws IOException {
    for (int r = 0; r < runs.size(); r++) {
      long[] run = runs.get(r);
      ByteBuffer entries = ByteBuffer.allocate((int) run[1] * 4).order(ByteOrder.LITTLE_ENDIAN);
      for (long cluster = run[0] + 1; cluster < run[0] + run[1]; cluster++)
        entries.putInt((int) cluster);
      entries.putInt(r + 1 < runs.size() ? (int) runs.get(r + 1)[0] : EOC);
      __Device.write(__FatOffset + 4 * run[0], entries.flip());
    }
  }

  // {free clusters, first cluster of the largest free run, its length}
  private long[] ScanBitmap() throws IOException {
    long free = 0, start = 0, run = 0, bestStart = 0, best = 0;
    // One MiB of bitmap covers 8M clusters, so a new chunk is read whenever index crosses a
    // multiple of 8 << 20.
    ByteBuffer bits = ByteBuffer.allocate(1 << 20);
    for (long index = 0; index < __ClusterCount; index++) {
      if (index % (8L << 20) == 0)
        Transfer(__Bitmap, index / 8, bits.clear().limit((int) Math.min(bits.capacity(), (__ClusterCount - index + 7) / 8)), false);
      // The bit for index is bit index % 8 of byte index / 8; a set bit means used and ends the
      // current free run.
      if ((bits.get((int) (index % (8L << 20) / 8)) >> (index % 8) & 1) != 0)
        run = 0;
      else {
        free++;
        start = run++ == 0 ? index : start;
        if (run > best) {
          best = run;
          bestStart = start;
        }
      }
    }
    // Bitmap index 0 is cluster 2. With no free cluster, the result is {0, 2, 0}.
    return new long[] {free, bestStart + 2, best};
  }

  private long FreeFrom(long cluster, long max) throws IOException {
    // Counts free clusters from cluster on, up to max, stopping at the first used cluster or at
    // the heap's end; returns 0 when cluster lies past the end.
    long first = cluster - 2, end = Math.min(first + max, __ClusterCount), free = 0;
    if (first >= end)
      return 0;
    // Just the bytes that cover bits first to end - 1 are read.
    ByteBuffer bits = ByteBuffer.allocate((int) ((end - 1) / 8 - first / 8 + 1));
    Transfer(__Bitmap, first / 8, bits, false);
    while (first + free < end && (bits.get((int) ((first + free) / 8 - first / 8)) >> ((first + free) % 8) & 1) == 0)
      free++;
    return free;
  }

  private void SetUsed(long cluster, long count) throws IOException {
    long first = cluster - 2;
    // Read-modify-write of the bytes that cover the range. Cluster 10 with count 4 sets bits 0 to
    // 3 of byte 1, since bit index 8 is cluster 10.
    ByteBuffer bits = ByteBuffer.allocate((int) ((first + count - 1) / 8 - first / 8 + 1));
    Transfer(__Bitmap, first / 8, bits, false);
    for (long index = first; index < first + count; index++)
      bits.put((int) (index / 8 - first / 8), (byte) (bits.get((int) (index / 8 - first / 8)) | 1 << (index % 8)));
    // clear() rewinds the buffer, which the read has moved to its end.
    Transfer(__Bitmap, first / 8, bits.clear(), true);
  }

  int ClusterSize() {
    return __ClusterSize;
  }

  long ClusterOffset(long cluster) {
    // The heap begins with cluster 2.
    return __HeapOffset + (cluster - 2) * __ClusterSize;
  }

  // the bytes from offset of the clusters in runs
  void Transfer(List<long[]> runs, long offset, ByteBuffer buffer, boolean write) throws IOException {
    for (long[] run : runs) {
      long length = run[1] * __ClusterSize;
      // Whole runs that lie before offset are skipped, and their length is taken off offset.
      if (offset >= length) {
        offset -= length;
        continue;
      }
      // Moves as much as both this run and the buffer allow; once the buffer is full, each later
      // run moves 0 bytes.
      int count = (int) Math.min(buffer.remaining(), length - offset);
      if (write)
        __Device.write(ClusterOffset(run[0]) + offset, buffer.slice().limit(count));
      else
        __Device.read(ClusterOffset(run[0]) + offset, buffer.slice().limit(count));
      // The slice leaves buffer's position alone, so the position is advanced here.
      buffer.position(buffer.position() + count);
      offset = 0;
    }
  }

  private byte[] Read(List<long[]> runs, long length) throws IOException {
    byte[] data = new byte[(int) length];
    Transfer(runs, 0, ByteBuffer.wrap(data), false);
    return data;
  }

  private ByteBuffer Read(long offset, int length) throws IOException {
    ByteBuffer data = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    __Device.read(offset, data);
    return data.flip();
  }

  String UpCase(String name) {
    char[] chars = name.toCharArray();
    for (int i = 0; i < chars.length; i++)
      chars[i] = __UpCase[chars[i]];
    return new String(chars);
  }

  private short NameHash(String name) {
    int hash = 0;
    for (char c : UpCase(name).toCharArray()) {
      // exFAT's name hash: a 16-bit rotate-right-and-add over the low byte, then the high byte, of
      // each upper-cased char.
      hash = ((hash & 1) << 15 | hash >>> 1) + (c & 0xFF) & 0xFFFF;
      hash = ((hash & 1) << 15 | hash >>> 1) + (c >>> 8) & 0xFFFF;
    }
    return (short) hash;
  }

  /**
   * Bytes 2 and 3 are skipped because the checksum itself is stored there.
   */
  static short SetChecksum(byte[] set) {
    int sum = 0;
    for (int i = 0; i < set.length; i++)
      if (i != 2 && i != 3)
        sum = ((sum & 1) << 15 | sum >>> 1) + (set[i] & 0xFF) & 0xFFFF;
    return (short) sum;
  }

  /**
   * 32-bit rotate-and-add. In the boot region it skips bytes 106, 107 and 112, the volume flags
   * and percent-in-use fields.
   */
  private static int Checksum(ByteBuffer data, int length, boolean bootSector) {
    int sum = 0;
    for (int i = 0; i < length; i++)
      if (!bootSector || i != 106 && i != 107 && i != 112)
        sum = Integer.rotateRight(sum, 1) + (data.get(i) & 0xFF);
    return sum;
  }

  static int Timestamp(long millis) {
    LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    // Packs local time as year minus 1980 in bits 25 to 31, month, day, hour and minute below it,
    // and seconds halved in bits 0 to 4. Minus binds before the shift, and 13:45:31 stores 15 as
    // its seconds field.
    return time.getYear() - 1980 << 25 | time.getMonthValue() << 21 | time.getDayOfMonth() << 16 | time.getHour() << 11
        | time.getMinute() << 5 | time.getSecond() / 2;
  }

  static long Millis(int timestamp) {
    // The inverse of Timestamp; an odd second comes back one lower.
    return LocalDateTime.of((timestamp >>> 25) + 1980, timestamp >> 21 & 0xF, timestamp >> 16 & 0x1F, timestamp >> 11 & 0x1F,
        timestamp >> 5 & 0x3F, (timestamp & 0x1F) * 2).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  /**
   * Lays a fresh exFAT over the whole disk: boot region and its backup, FAT, allocation bitmap, up-case table (Java's
   * upper-case mapping) and the root directory, each in a cluster run of its own.
   */
  public static void FormatDriveDebug(ATADisk disk, int clusterSize) throws IOException {
    ATADiskBlockDevice device = new ATADiskBlockDevice(disk);
    int sectorSize = disk.SectorSize(), sectorsPerCluster = clusterSize / sectorSize;
    long sectors = disk.SectorCount();
    // The FAT starts at sector 24, rounded up to a cluster boundary: 24 with 8 sectors per
    // cluster, 64 with 64.
    long fatOffset = (24 + sectorsPerCluster - 1) / sectorsPerCluster * sectorsPerCluster;
    // Room for one 4-byte entry per cluster plus the two reserved entries, rounded up to whole
    // sectors.
    long fatLength = ((sectors / sectorsPerCluster + 2) * 4 + sectorSize - 1) / sectorSize;
    long heapOffset = (fatOffset + fatLength + sectorsPerCluster - 1) / sectorsPerCluster * sectorsPerCluster;
    // Capped at exFAT's largest cluster count, 0xFFFFFFF5.
    long clusterCount = Math.min(Math.max(0, sectors - heapOffset) / sectorsPerCluster, 0xFFFFFFF5L);
    long bitmapLength = (clusterCount + 7) / 8;
    ByteBuffer upCase = ByteBuffer.allocate(0x40000).order(ByteOrder.LITTLE_ENDIAN);
    // Each run of chars that map to themselves becomes 0xFFFF and its length, and any other char
    // becomes its upper case. So 0 to 0x60 become 0xFFFF, 0x61, and 'a' becomes 0x41.
    for (int c = 0, run; c < 0x10000; c += Math.max(run, 1)) {
      for (run = 0; c + run < 0x10000 && Character.toUpperCase((char) (c + run)) == c + run; run++)
        ;
      if (run > 0)
        upCase.putChar((char) 0xFFFF).putChar((char) run);
      else
        upCase.putChar(Character.toUpperCase((char) c));
    }
    int upCaseLength = upCase.position();
    long bitmapClusters = (bitmapLength + clusterSize - 1) / clusterSize;
    // The bitmap starts at cluster 2, the up-case table follows it, and the root takes the next
    // cluster.
    long rootCluster = 2 + bitmapClusters + (upCaseLength + clusterSize - 1) / clusterSize;
    // Clusters 2 through rootCluster, that is rootCluster - 1 clusters, must fit in the heap.
    if (clusterCount < rootCluster - 1)
      throw new ExFATDiskTooSmallException(String.format("%d sectors are too few for exFAT with %d-byte clusters", sectors, clusterSize));

    // Twelve sectors: the main boot sector, 8 extended boot sectors, two more sectors, and the
    // checksum sector.
    ByteBuffer boot = ByteBuffer.allocate(12 * sectorSize).order(ByteOrder.LITTLE_ENDIAN);
    // The fields follow exFAT's boot sector layout. The volume serial at byte 100 comes from
    // System.nanoTime, and 0xFF at byte 112 leaves percent-in-use unknown.
    boot.put(0, new byte[] {(byte) 0xEB, 0x76, (byte) 0x90}).put(3, "EXFAT   ".getBytes(StandardCharsets.US_ASCII))
        .putLong(72, sectors).putInt(80, (int) fatOffset).putInt(84, (int) fatLength).putInt(88, (int) heapOffset)
        .putInt(92, (int) clusterCount).putInt(96, (int) rootCluster).putInt(100, (int) System.nanoTime())
        .putShort(104, (short) 0x100).put(108, (byte) Integer.numberOfTrailingZeros(sectorSize))
        .put(109, (byte) Integer.numberOfTrailingZeros(sectorsPerCluster)).put(110, (byte) 1).put(111, (byte) 0x80)
        .put(112, (byte) 0xFF).putShort(510, (short) 0xAA55);
    // Sectors 1 to 8 each end with the boot signature.
    for (int sector = 1; sector <= 8; sector++)
      boot.putShort((sector + 1) * sectorSize - 2, (short) 0xAA55);
    // The checksum covers the first 11 sectors and fills the twelfth, repeated every 4 bytes.
    int checksum = Checksum(boot, 11 * sectorSize, true);
    for (int i = 11 * sectorSize; i < 12 * sectorSize; i += 4)
      boot.putInt(i, checksum);
    device.write(0, boot);
    // The backup boot region starts at sector 12; clear() resets position and limit so that the
    // whole buffer is written again.
    device.write(12L * sectorSize, boot.clear());

    ByteBuffer zeros = ByteBuffer.allocate(1 << 20);
    // The FAT and the bitmap are zeroed in 1 MiB pieces, then the root cluster is zeroed.
    for (long at = 0; at < fatLength * sectorSize; at += zeros.capacity())
      device.write(fatOffset * sectorSize + at, zeros.clear().limit((int) Math.min(zeros.capacity(), fatLength * sectorSize - at)));
    for (long at = 0; at < bitmapLength; at += zeros.capacity())
      device.write(heapOffset * sectorSize + at, zeros.clear().limit((int) Math.min(zeros.capacity(), bitmapLength - at)));
    device.write((heapOffset + (rootCluster - 2) * sectorsPerCluster) * sectorSize, ByteBuffer.allocate(clusterSize));

    // Entries 0 and 1 are reserved, holding the media value and EOC.
    ByteBuffer fat = ByteBuffer.allocate((int) (rootCluster + 1) * 4).order(ByteOrder.LITTLE_ENDIAN).putInt(0xFFFFFFF8).putInt(EOC);
    // One bit for each of clusters 2 through rootCluster, rounded up to whole bytes.
    byte[] used = new byte[(int) (rootCluster + 6) / 8];
    for (long cluster = 2; cluster <= rootCluster; cluster++) {
      // The bitmap and up-case chains each end in EOC, and the root is one cluster. With 1 bitmap
      // cluster and 2 up-case clusters, rootCluster is 5, and the entries read EOC, 4, EOC, EOC.
      fat.putInt(cluster == 1 + bitmapClusters || cluster >= rootCluster - 1 ? EOC : (int) cluster + 1);
      used[(int) (cluster - 2) / 8] |= 1 << (cluster - 2) % 8;
    }
    device.write(fatOffset * sectorSize, fat.flip());
    device.write(heapOffset * sectorSize, ByteBuffer.wrap(used));
    device.write((heapOffset + bitmapClusters * sectorsPerCluster) * sectorSize, upCase.flip());

    ByteBuffer entries = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    // The bitmap entry gives cluster 2 and the bitmap length. The up-case entry, starting at byte
    // 32, holds its checksum at 36, its first cluster at 52 and its length at 56.
    entries.put(0, (byte) 0x81).putInt(20, 2).putLong(24, bitmapLength);
    entries.put(32, (byte) 0x82).putInt(36, Checksum(upCase, upCaseLength, false)).putInt(52, (int) bitmapClusters + 2).putLong(56, upCaseLength);
    device.write((heapOffset + (rootCluster - 2) * sectorsPerCluster) * sectorSize, entries);
  }

  @Override
  public ExFatDirectory getRoot() throws IOException {
    return Root();
  }

  @Override
  public long getTotalSpace() {
    return __ClusterCount * __ClusterSize;
  }

  @Override
  public long getFreeSpace() throws IOException {
    // Scans the whole bitmap on every call.
    return ScanBitmap()[0] * __ClusterSize;
  }

  @Override
  public long getUsableSpace() throws IOException {
    return getFreeSpace();
  }

  @Override
  public void flush() {
  }
}
