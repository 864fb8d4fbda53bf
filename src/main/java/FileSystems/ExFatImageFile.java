package FileSystems;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ImageFile.ImageFile;

import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.TalvodorLogger;

import FileSystems.ExFat.ExFATForeginFormatException;
import FileSystems.ExFat.ExFat;
import FileSystems.ExFat.ExFatFile;
import FileSystems.ExFat.ExFatFileCreationException;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A file of the exFAT root directory as a disk of its own. The file is one run of clusters, so its sectors map
 * straight onto the underlying disk's; a write past its end grows it into the free clusters that follow.
 */
public class ExFatImageFile extends ImageFile {

  private final ExFat __ExFat;
  private final int __SectorSize;
  private String __Name = "";
  private ExFatFile __File;
  private long __Offset;
  private boolean __IsNewFile;

  public ExFatImageFile(ATADisk disk, int sectorSize) throws ATADeviceException, IOException {
    super(UnderlyingDisk(disk), "ExFatImageFile");
    __ExFat = new ExFat(__UnderlyingDisk);
    __SectorSize = sectorSize;
  }

  public static ExFat GetExFatOnDisk(ATADisk disk) throws ATADeviceException, ExFATForeginFormatException {
    return new ExFat(UnderlyingDisk(disk));
  }

  // the disk that holds the exFAT: a file's own disk, so that no file is made inside another
  private static ATADisk UnderlyingDisk(ATADisk disk) {
    return disk instanceof ExFatImageFile ? ((ExFatImageFile) disk).GetUnderlyingDisk() : disk;
  }

  // true when there is no such file: the handle is left empty for CreateFromEmpty
  public boolean OpenOrCreateEmpty(String name) throws IOException {
    __Name = name;
    __File = null;
    FsDirectoryEntry entry = __ExFat.Root().getEntry(name);
    __IsNewFile = entry == null;
    if (entry != null)
      Open((ExFatFile) entry);
    return __IsNewFile;
  }

  private void Open(ExFatFile file) throws IOException {
    if (file.isDirectory())
      throw new ExFatFileCreationException(file.getName() + " is a directory");
    __Offset = file.DiskOffset();
    __File = file;
  }

  public boolean IsNewFile() {
    return __IsNewFile;
  }

  public boolean HasFile() {
    return __File != null;
  }

  public void CreateFromEmpty(long size) throws IOException {
    Open(__ExFat.CreateFile(__Name, size, true));
  }

  // the length of a file of the root directory, -1 when there is none
  public long CheckPrepareGetLength(String name) {
    try {
      FsDirectoryEntry entry = __ExFat.Root().getEntry(name);
      return entry != null && entry.isFile() ? entry.getFile().getLength() : -1;
    } catch (IOException ex) {
      TalvodorLogger.WriteError("CheckPrepareGetLength" + ex.getMessage());
      return -1;
    }
  }

  @Override
  public String FileName() {
    return __Name;
  }

  @Override
  public int SectorSize() {
    return __SectorSize;
  }

  @Override
  protected long SectorCountInternal() {
    return __File == null ? 0 : __File.getLength() / __SectorSize;
  }

  @Override
  public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException {
    Grow(LBA + LBCount);
    return super.WriteSectors(byteData, LBA, LBCount);
  }

  @Override
  public DiskResultWithData WriteSectors(CopyBuffer buffer, long LBA, int LBCount, int timeOut) throws ATADeviceException {
    Grow(LBA + LBCount);
    return super.WriteSectors(buffer, LBA, LBCount, timeOut);
  }

  private void Grow(long sectorCount) throws ATADeviceException {
    if (sectorCount <= SectorCount())
      return;
    try {
      __ExFat.Resize(__File, sectorCount * __SectorSize, true);
      __Offset = __File.DiskOffset();
    } catch (IOException ex) {
      throw new ATADeviceException(ex.getMessage());
    }
  }

  @Override
  public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
    if (LBA + LBCount > SectorCount())
      return -1;
    int ratio = __SectorSize / __UnderlyingDisk.SectorSize();
    return __UnderlyingDisk.DoReadSectors(buffer, deviceId, LBA48Supported, useDMA, __Offset / __UnderlyingDisk.SectorSize() + LBA * ratio, LBCount * ratio, timeout);
  }

  @Override
  public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
    if (LBA + LBCount > SectorCount())
      return -1;
    int ratio = __SectorSize / __UnderlyingDisk.SectorSize();
    return __UnderlyingDisk.DoWriteSectors(buffer, deviceId, LBA48Supported, __Offset / __UnderlyingDisk.SectorSize() + LBA * ratio, LBCount * ratio);
  }
}
