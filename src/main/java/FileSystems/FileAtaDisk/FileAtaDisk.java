/*
 * Implements an ATADisk backed by a temporary file in /dev/shm rather than a device. Sector reads
 * and writes seek in the file and move exactly the requested sectors through the caller's
 * ByteBuffer, returning 0 on success and -1 on failure. Identification, status and power members
 * return fixed values that describe a ready, idle, unlocked disk. The address-limit,
 * configuration-overlay and verify commands throw UnsupportedOperationException. close must be
 * called to release the file, which is deleted at that point.
 */
package FileSystems.FileAtaDisk;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.CommonConstants;
import Common.TalvodorLogger;
import Common.Enums.ATAResult;
import Common.Result;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FileAtaDisk extends ATADisk implements AutoCloseable {

  /**
   * Every read and write moves this channel's shared position before transferring.
   */
  private final SeekableByteChannel __File;
  private final Object __Lock = new Object();
  /**
   * Fixed at construction; the bounds checks use it, and SectorCount divides it by SectorSize.
   */
  private final long __Size;

  public FileAtaDisk(ATAChannel channel, long size) throws IOException {
    super(channel, ATADeviceLocation.dlMaster, -1, new byte[0]);
    Path tmp = Files.createTempFile(Paths.get("/dev/shm"), "ramAtaDisk-", "");
    // setLength grows the file to size before the channel opens, so sectors that were never
    // written read back as zeros.
    try (RandomAccessFile file = new RandomAccessFile(tmp.toFile(), "rw")) {
      file.setLength(size);
    }
    // DELETE_ON_CLOSE removes the file when close runs; the RandomAccessFile is already closed, so
    // only this channel holds the file.
    __File = Files.newByteChannel(tmp, StandardOpenOption.WRITE, StandardOpenOption.READ, StandardOpenOption.SPARSE, StandardOpenOption.DELETE_ON_CLOSE);
    __Size = size;
  }

  /**
   * Rejects any range whose end byte exceeds the file size: LBA 10 with LBCount 2 ends at byte 12
   * * SectorSize(). deviceId, LBA48Supported, useDMA and timeout are ignored.
   */
  @Override
  public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
    if (LBA * SectorSize() + LBCount * SectorSize() > __Size)
      return -1;
    try {
      __File.position(LBA * SectorSize());
      int pos = buffer.position();
      int lim = buffer.limit();
      // Lowering the limit stops the channel from reading past LBCount sectors. On success
      // position and limit are restored, so the caller finds the data starting at its original
      // position.
      buffer.limit(buffer.position() + LBCount * SectorSize());
      int read = __File.read(buffer);
      if (read != LBCount * SectorSize())
        return -1;
      buffer.position(pos).limit(lim);
      return 0;
    } catch (IOException ex) {
      TalvodorLogger.Write(ex);
      return -1;
    }
  }

  /**
   * Mirrors DoReadSectors, with the same bounds rule and the same buffer limit and restore; a
   * short write returns -1.
   */
  @Override
  public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
    if (LBA * SectorSize() + LBCount * SectorSize() > __Size)
      return -1;
    try {
      __File.position(LBA * SectorSize());
      int pos = buffer.position();
      int lim = buffer.limit();
      buffer.limit(buffer.position() + LBCount * SectorSize());
      int written = __File.write(buffer);
      if (written != LBCount * SectorSize())
        return -1;
      buffer.position(pos).limit(lim);
      return 0;
    } catch (IOException ex) {
      TalvodorLogger.Write(ex);
      return -1;
    }
  }

  @Override
  public void close() throws Exception {
    __File.close();
  }

  /**
   * Each ATA command from here through ReadVerify throws rather than touching the file.
   */
  @Override
  public ATAResultWithData SetMaxAddress(long lba) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Result ReadDeviceConfigurationOverlay() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Result RestoreDeviceConfigurationOverlay() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public ATAResultWithData ReadNativeMaxAddressExt() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public ATAResultWithData ReadNativeMaxAddress() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public ATAResult MakeBadSCT(long lba, int timeout) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public ATAResultWithData ReadLong(long lba, int timeout) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Power, open, close and abort hooks do nothing; OpenDevice and OSDeviceId return a fixed value
   * whatever their arguments.
   */
  @Override
  public void SetPower(boolean value) {
  }

  @Override
  public int OpenDevice(boolean readMode, boolean writeMode) {
    return 999;
  }

  @Override
  public void Close(int deviceId) {
  }

  @Override
  public void Uninstall() {
  }

  @Override
  public void AbortCurrentOperation() {
  }

  @Override
  public String ToModelString() {
    return "RamAtaDisk";
  }

  @Override
  public String FirmwareRevision() {
    return "RamAtaDisk";
  }

  @Override
  public String Model() {
    return "RamAtaDisk";
  }

  @Override
  public String SerialNumber() {
    return "RamAtaDisk";
  }

  @Override
  public boolean GetPowerOnChannel() {
    return true;
  }

  @Override
  public void Stop() {
  }

  @Override
  public void SetWritingMode(boolean value) {
  }

  @Override
  public int DeviceHandle() {
    return 1;
  }

  @Override
  public boolean IsLocked() {
    return false;
  }

  /**
   * One lock object per instance, so callers that synchronize on it serialize against each other
   * on this disk.
   */
  @Override
  public Object ChannelCommandLock() {
    return __Lock;
  }

  @Override
  public short CommandSet83() {
    return 0;
  }

  @Override
  public short UltraDMA() {
    return 0;
  }

  @Override
  public short SectorsPerTrackCount() {
    return 0;
  }

  @Override
  public short HeadCount() {
    return 0;
  }

  @Override
  public short CylinderCount() {
    return 0;
  }

  @Override
  public boolean SCTSupported() {
    return false;
  }

  /**
   * Reports no LBA48 support, while the geometry getters above return zero, because transfers use
   * the LBA directly.
   */
  @Override
  public boolean LBA48Supported() {
    return false;
  }

  @Override
  public void CancelAbortCurrentOperation() {
  }

  @Override
  public boolean IsAborted() {
    return false;
  }

  @Override
  public ATAResult WaitRDY(int millis) {
    return ATAResult.ataOk;
  }

  @Override
  public ATAStatus ReadStatus() {
    return ATAStatus.ReadyStatus();
  }

  @Override
  public ATAStatus ReadStatusImmediate() {
    return ATAStatus.ReadyStatus();
  }

  @Override
  public int OSDeviceId() {
    return 999;
  }

  @Override
  public boolean IsTarget() {
    return false;
  }

  @Override
  public void UpdateIdentifyData(byte[] identifyData) {
  }

  @Override
  public boolean IsBusy() {
    return false;
  }

  /**
   * Always the standard size, so this disk passes the sector-size check in ExFatFormatter.Format.
   */
  @Override
  public int SectorSize() {
    return CommonConstants.STANDARD_SECTOR_SIZE;
  }

  /**
   * Integer division drops any partial sector, so a size that is not a multiple of SectorSize
   * leaves a tail outside SectorCount.
   */
  @Override
  public long SectorCount() {
    return __Size / SectorSize();
  }

}
