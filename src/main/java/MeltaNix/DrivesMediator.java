/*
 * Connects a command layer to the storage controllers found at startup. The constructor discovers
 * the controllers and puts the first IDE bridge last. It then requires a SATA proxy controller
 * with at least two channels. Each thread keeps its own current device in a thread-keyed map, and
 * nearly every public method resolves that device or its channel first, so a thread must select a
 * device before issuing channel or disk operations. Register access, sector I/O and pattern
 * erasing go straight to the device. exFAT, VeraCrypt and image-file operations swap the channel's
 * master device, while scans, comparisons, hashing and queued writes are handed to the UnitCore
 * singleton.
 */
package MeltaNix;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.ProxySataController;
import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ATADiskHelper;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.ExFatFileCreationResult;
import DalmeTix.Enums.ExFatFilePreviewResult;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.ListFilesOnTargetResult;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.ExFatFileNameSizeContainer;
import DalmeTix.ExtensionControllerBase;
import DalmeTix.FileOnTargetContainer;
import DalmeTix.GPIO.GPIOEventHandler;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.HDDChannel;
import DalmeTix.IComplexDisk;
import DalmeTix.IDEBridge.IDEBridgeController;
import DalmeTix.ImageFile.CachedFragmentedImageFile;
import DalmeTix.ImageFile.EWF.EWFImageFile;
import DalmeTix.ImageFile.ExtentList;
import DalmeTix.ImageFile.FragmentedImageFile;
import DalmeTix.ImageFile.ImageFile;
import DalmeTix.ImageFile.LastImageFile;
import DalmeTix.ListFilesOnTargetContainer;
import DalmeTix.PatternBuffer;
import DalmeTix.ReadWritable;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.DeviceRecognizer;
import DalmeTix.USB.USBChannel;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.TalvodorLogger;
import Common.Block;
import Common.BlockComparisonResult;
import Common.BlockWithData;
import Common.CommonConstants;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferComparer;
import Common.CopyBufferWithoutResultComparer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Helper;
import Common.Native;
import Common.Pair;
import Common.ProcessedFile;
import Common.ReadModel;
import Common.Require;
import Common.Result;

import Communication.BinaryDataFormatter;

import FileSystems.BlockDevice.ATADiskBlockDevice;
import FileSystems.BlockDevice.ATADiskReadable;
import FileSystems.ExFat.ExFATDiskTooSmallException;
import FileSystems.ExFat.ExFATFileExistsOtherSizeException;
import FileSystems.ExFat.ExFATFileNameTooLongException;
import FileSystems.ExFat.ExFATForeginFormatException;
import FileSystems.ExFat.ExFATNoFreeClustersException;
import FileSystems.ExFat.ExFat;
import FileSystems.ExFat.ExFatFileAlreadyExists;
import FileSystems.ExFat.ExFatFileCreationException;
import FileSystems.ExFat.Format.ExFatFormatter;
import FileSystems.ExFat.VeraCrypt.VeracryptDisk;
import FileSystems.ExFatImageFile;

import Hashing.CalculateHashContext;
import Hashing.ChecksumCollection;

import com.google.common.collect.Maps;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import drives.nvme.NvmeChannel;
import drives.nvme.NvmeController;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Serves as the GPIO event handler through IsChannelBusy, InIdeStateChange and OnPowerChange,
 * which map GPIO indexes onto the discovered channels.
 */
public class DrivesMediator implements GPIOEventHandler {
	/**
	 * Size of each fill/erase buffer. EraseWithPattern fills the whole buffer, which is 4096
	 * sectors at 512 bytes or 512 sectors at 4096 bytes, so a single erase call must not ask for
	 * more sectors than that.
	 */
	private static final int FILL_OR_ERASE_BUFFER_SIZE = 2 * 1024 * 1024;
	protected DeviceRecognizer __DeviceRecognizer;
	protected ATAController[] __Controllers;
	protected ATAController __SATAController;
	/**
	 * Current device per thread. CurrentDevice reads it with Thread.currentThread() and
	 * SetCurrentDevice writes it, so a thread that never selected a device sees null.
	 */
	protected ConcurrentHashMap<Thread, ATADevice> __ThreadToCurrentDeviceMap;
	protected CopyBufferComparer __BlockComparer;
	protected CopyBufferWithoutResultComparer __BlockComparerWithoutResult;
	protected BinaryDataFormatter __Formatter;
	/**
	 * One buffer per channel, indexed by the channel's UniqueIndex in EraseWithPattern,
	 * CompareBlockWithPattern and ClearFillOrEraseBuffer; that index must lie in 0..7.
	 */
	protected final PatternBuffer[] __FillOrEraseBuffer;
	/**
	 * For each device, the LBA just past the last erased range; IsNewEraseSession compares against
	 * it to decide whether buffer contents can be reused.
	 */
	private ConcurrentHashMap<ATADevice, Long> __DiskToLastErasedLBA;

	/**
	 * Controller order matters here: GetControllers, SelectDevice and SetFirstDeviceAsCurrent all
	 * address controllers by their position in __Controllers.
	 */
	public DrivesMediator() {

		__DeviceRecognizer = new DeviceRecognizer();
		ATAController[] foundControlles = __DeviceRecognizer.Find();
		// Only the first IDE bridge is kept. The filter on the next statement drops every bridge,
		// and only this one is added back.
		Optional<ATAController> ideController = Arrays.stream(foundControlles)
				.filter(ataController -> ataController instanceof IDEBridgeController).findFirst();
		
		List<ATAController> mainControllers = Arrays.stream(foundControlles)
				.filter(ataController -> !(ataController instanceof IDEBridgeController)).collect(Collectors.toList());
		

		// Appending moves the bridge to the end, so found controllers [IDE, SATA, NVMe] become
		// [SATA, NVMe, IDE], and controller index 0 is never the bridge while any other controller
		// exists.
		ideController.ifPresent(mainControllers::add);

	

		__Controllers = mainControllers.toArray(new ATAController[0]);
		__ThreadToCurrentDeviceMap = new ConcurrentHashMap<>();
		// Needs both __Controllers and the map assigned beforehand. It selects a device only for
		// the thread running the constructor.
		SetFirstDeviceAsCurrent();

		__SATAController = SataController();
		if (__SATAController == null) {
			TalvodorLogger.WriteCritical("SATA Controller is not found.");
			throw new UnsupportedOperationException("DrivesMediator(): __SATAController == null");
		}

		// At least two channels are required, because TargetDisk reads channel index 1 of this
		// controller.
		if (__SATAController.Channels().size() <= 1) {
			TalvodorLogger.WriteCritical("SATA Controller has no channels.");
			throw new UnsupportedOperationException("DrivesMediator(): __SATAController.Channels().size() < 1");
		}
		__BlockComparer = new CopyBufferComparer();
		__BlockComparerWithoutResult = new CopyBufferWithoutResultComparer();
		__FillOrEraseBuffer = CreateFillErasePatternBuffers();
		__Formatter = new BinaryDataFormatter();

		// Starts empty, so the first erase on any device counts as a new session.
		__DiskToLastErasedLBA = new ConcurrentHashMap<>();
	}

	/**
	 * Initialises only the pattern buffers and the thread map. Controllers, comparers, formatter
	 * and the erased-LBA map stay null, so a subclass using this constructor must set any of them
	 * that its calls reach.
	 */
	protected DrivesMediator(boolean nonUsedParameter) {
		__FillOrEraseBuffer = CreateFillErasePatternBuffers();
		__ThreadToCurrentDeviceMap = new ConcurrentHashMap<Thread, ATADevice>();
	}

	/**
	 * Eight buffers of 2 MiB each, 16 MiB in total, allocated up front. Each buffer receives this
	 * mediator as a constructor argument.
	 */
	private PatternBuffer[] CreateFillErasePatternBuffers() {
		final PatternBuffer[] result = new PatternBuffer[8];
		for (int i = 0; i < result.length; ++i)
			result[i] = new PatternBuffer(FILL_OR_ERASE_BUFFER_SIZE, this);
		return result;
	}

	/**
	 * The cast runs before the null check, so a current device that is not a SCSIDisk raises
	 * ClassCastException; null only arises when this thread has no device.
	 */
	private SCSIDisk SCSIDisk() throws IllegalArgumentException {
		SCSIDisk disk = (SCSIDisk) CurrentDevice();

		if (disk == null)
			throw new IllegalArgumentException("SCSIDisk is not identified");

		return disk;
	}

	/**
	 * Only IDE ports carry master and slave on one channel; for every other port the location
	 * argument is ignored.
	 */
	private void SelectLocationIfIDE(final ATADisk disk, ATADeviceLocation location) {
		if (disk.Channel().Port() != PortCommutation.IDE)
			return;

		if (location == ATADeviceLocation.dlMaster)
			disk.Channel().SelectMaster();
		else
			disk.Channel().SelectSlave();
	}

	/**
	 * The target is the first device slot of channel 1 on the SATA controller; the constructor has
	 * already ensured that channel exists.
	 */
	private ATADisk TargetDisk() {
		ATADisk result = (ATADisk) __SATAController.Channels().get(1).Devices()[0];

		if (result == null)
			throw new IllegalArgumentException("Target device is not identified");

		return result;
	}

	/**
	 * The byte indexes are signed, so values above 127 become negative. Both the array access and
	 * ArrayList.get raise IndexOutOfBoundsException subclasses, which are turned into
	 * IllegalArgumentException here.
	 */
	private ATADisk TargetDisk(byte controllerIndex, byte channelindex, byte deviceIndex) {

		ATADisk result = null;
		try {
			result = (ATADisk) __Controllers[controllerIndex].Channels().get(channelindex)
					.Devices()[deviceIndex];
		} catch (final IndexOutOfBoundsException ex) {
			throw new IllegalArgumentException("Index of either controller or channel or device is invalid");
		}
		if (result == null)
			throw new IllegalArgumentException("Target device is not identified");

		return result;
	}

	/**
	 * Each byte[] is a {controller, channel, device} triple. An empty slot is added as null rather
	 * than rejected, and the empty-list exception fires only when targetDisks itself is empty.
	 */
	private List<ATADisk> GetTargetDisks(List<byte[]> targetDisks) {
		List<ATADisk> results = new ArrayList<>();
		try {
			for (byte[] indexes : targetDisks) {
				results.add((ATADisk) __Controllers[indexes[0]].Channels().get(indexes[1]).Devices()[indexes[2]]);
			}
		} catch (final IndexOutOfBoundsException ex) {
			throw new IllegalArgumentException("Index of either controller or channel or device is invalid");
		}
		if (results.isEmpty())
			throw new IllegalArgumentException("Target device is not identified");

		return results;
	}

	/**
	 * Sets the buffer limit to LBCount * sectorSize, for example 8 * 512 = 4096 bytes. An empty
	 * pattern gives fresh random bytes on every call. A non-empty pattern is rewritten only on a
	 * new session or when the fill type or pattern changed; otherwise the previous contents are
	 * reused.
	 */
	private void FillPatternBufferAsRandom(boolean isNewSession, PatternBuffer buffer, FillType fillType,
			String pattern, int LBCount) {
		final int sectorSize = CurrentDevice().SectorSize();

		buffer.Buffer().Buffer().limit(LBCount * sectorSize);

		if (pattern.isEmpty())
			Native.FillRandomly(buffer.Buffer().Buffer(), sectorSize * LBCount);
		else if (isNewSession || !fillType.equals(buffer.FillType()) || !pattern.equals(buffer.Pattern())) {
			buffer.SetPatternType(fillType, pattern);
			Helper.FillByteBufferWithPattern(buffer.Buffer().Buffer(), pattern, LBCount, sectorSize);
		}

	}

	/**
	 * Returns null instead of throwing when the thread has no current device; the public callers
	 * check for that and throw IllegalArgumentException.
	 */
	protected ATAChannel Channel() {
		if (CurrentDevice() == null)
			return null;
		return CurrentDevice().Channel();
	}

	/**
	 * A session is new when this device has no record or the LBA moved backwards. If the last
	 * erase ended at 1000, a call at 1000 or 2000 continues the session, while a call at 0 starts
	 * a new one.
	 */
	private boolean IsNewEraseSession(long LBA) {
		Long lastLBA = __DiskToLastErasedLBA.get(CurrentDevice());
		return lastLBA == null || LBA < lastLBA;
	}

	/**
	 * Writes the decimal LBA as ASCII digits at the start of each sector record. The scratch array
	 * is sized by Helper.CalculateDigits of the end LBA.
	 */
	private void FillByteBufferWithLBANumberOnly(final ByteBuffer byteBuffer, long LBA, int LBCount, int bytesPerLB) {
		final int maxBytesCount = Helper.CalculateDigits(LBA + LBCount);
		byte[] byteData = new byte[maxBytesCount];

		byteBuffer.limit(LBCount * bytesPerLB);

		for (int i = 0; i < LBCount; ++i) {
			final byte lastByte = (byte) (LBA % 10);

			// A full conversion happens for the first sector and whenever the last digit wraps to
			// 0, because a carry can change several digits or add one. For example, LBAs 17, 18
			// and 19 reuse the bytes, but 20 is rebuilt.
			if (i == 0 || lastByte == 0)
				Helper.ConvertLongToStringBytes(LBA, byteData);
			else {
				// When the last digit is not 0, the previous LBA differed only in its final digit,
				// so bumping that single ASCII byte (for example '8' to '9') yields the new
				// number.
				int bytesCount = Helper.CalculateDigits(LBA);
				++byteData[bytesCount - 1];
			}

			byteBuffer.position(i * 512);
			byteBuffer.put(byteData, 0, byteData.length);
			++LBA;
		}

		// Records the next LBA so that a following call starting there continues the same session
		// in IsNewEraseSession.
		__DiskToLastErasedLBA.put(CurrentDevice(), LBA);
	}

	/**
	 * The device must be non-null, because ConcurrentHashMap rejects null values with
	 * NullPointerException. Only ReadWritable devices are pushed to UnitCore; any other device
	 * leaves UnitCore's previous read/writable in place.
	 */
	private void SetCurrentDevice(ATADevice device) {
		__ThreadToCurrentDeviceMap.put(Thread.currentThread(), device);

		if (device instanceof ReadWritable) {
			UnitCore.Instance().SetCurrentReadWritable((ReadWritable) device);
		}
	}

	protected final void SetFirstDeviceAsCurrent() {
		// Guards against having no controllers or no channels. A null master leaves the thread
		// without a current device instead of storing null.
		if (__Controllers.length > 0 && __Controllers[0].Channels().size() > 0) {
			final ATAChannel firstChannel = __Controllers[0].Channels().get(0);
			final ATADevice device = firstChannel.MasterDevice();
			if (device != null)
				SetCurrentDevice(device);
		}
	}

	/**
	 * Returns true when the existing device is kept or a usable new one is installed. Returns
	 * false when identification found nothing usable; in that case an ATAUnknownDevice is
	 * installed, except on the early return inside the extents branch.
	 */
	protected boolean SetIdentifiedDeviceIfNew(ATADeviceLocation location, ATAChannel channel, ATAIdentifyStatusWithData result)
			throws UnsupportedOperationException {

		// The identified location picks which slot of the channel is compared and later replaced.
		ATADevice oldDevice = location.equals(ATADeviceLocation.dlMaster) ? channel.MasterDevice() : channel.SlaveDevice();
		// Compares model, serial and firmware from the identify data with the installed device; an
		// unknown placeholder never counts as the same device.
		if (result.ModelSerialFirmwareEquals(oldDevice) && !(oldDevice instanceof ATAUnknownDevice)) {
			// same device: keep it, unless it is an image file outside file mode
			if (!(oldDevice instanceof ImageFile)) {
				return true;
			}
			if (channel.GetChannelMode() == ChannelMode.FileOnMasterDevice) {
				return true;
			}
		}
		ATADevice newDevice = null;
		// false if some unexpected error was occurred.
		boolean noDiskError;

		// Every branch that reaches the end either leaves newDevice null, which later becomes an
		// unknown device and a false result, or sets a real device.
		switch (result.Status()) {
		case idsDiskDetected:
			// Stops the old device before a new disk object is built on the same channel.
			oldDevice.Stop();

			final ATADisk createdDisk = ATADiskHelper.CreateDetectedDisk(channel, location, oldDevice, result);
			// In file mode the channel's master is an image file on top of the disk, so it is
			// reopened over the freshly created disk rather than exposing the raw disk.
			if (channel.GetChannelMode() == ChannelMode.FileOnMasterDevice) {
				LastImageFile lastFile = channel.GetLastImageFile();
				ExtentList extents = channel.GetExtents();
				try {
					if (extents != null) {
						try {
							// Extents recorded by SelectFileOnSource take priority, and the file
							// is reopened as a fragmented or EWF image. This return happens before
							// the channel slot is updated, so the stopped old device stays
							// installed.
							newDevice = OpenFileOnSource(createdDisk, extents, lastFile.GetName(), lastFile.GetSize());
						} catch (Exception e) {
							TalvodorLogger.Write(e);
							return false;
						}
					} else if (lastFile != null && !lastFile.GetName().isEmpty()) {
						ExFatImageFile file = new ExFatImageFile(createdDisk, lastFile.SectorSize());
						if (file.OpenOrCreateEmpty(lastFile.GetName()))
							newDevice = null;
						else
							newDevice = file;
					}
				} catch (ATADeviceException | IOException ex) {
					// Device or I/O failures while opening the image leave newDevice null, which
					// becomes an unknown device and a false result below.
					newDevice = null;
				}
			} else
				newDevice = createdDisk;

			if (newDevice != null) {
				ATADisk newDisk = (ATADisk) newDevice;
				// The channel's IsTarget flag decides whether the log line says Target or Source.
				final String diskPortString = channel.IsTarget() ? "Target" : "Source";
				TalvodorLogger.WriteInfo(String.format("%s disk identified: %s", diskPortString, newDisk.ToModelString()));
			}
			break;
		case idsCDROMDetected:
			// A CD-ROM is installed as an unknown device but still returns true, because newDevice
			// is not null.
			newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());

			TalvodorLogger.WriteWarning(new Throwable("ATAUnknownDevice was set"));
			break;
		// Timeout and abort leave newDevice null, so they end as an unknown device with a false
		// result, and the old device is not stopped first.
		case idsTimeout:
		case idsAborted:
			break;
		case idsNotDetected:
			oldDevice.Stop();
			newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
			break;
		// Any status not handled above is logged as critical and thrown, and the channel is left
		// unchanged.
		default:
			TalvodorLogger.WriteCritical("Unsupported value  of ATAIdentifyStatus: " + result.Status().toString());
			throw new UnsupportedOperationException(result.Status().toString());
		}

		noDiskError = true;
		// The fallback placeholder ensures the slot never holds null after this point.
		if (newDevice == null) {
			noDiskError = false;
			newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
		}

		if (location.equals(ATADeviceLocation.dlMaster))
			channel.SetMasterDevice(newDevice);
		else
			channel.SetSlaveDevice(newDevice);

		// The old device is uninstalled only after the replacement is in its slot.
		oldDevice.Uninstall();
		return noDiskError;

	}

	/**
	 * The whole upper-cased name must end in .E01, so "case.e01" opens as EWF while "case.e01.bak"
	 * opens as a plain fragmented file. For EWF, the cached extents are linearised through a block
	 * device limited to fsSize and then wrapped.
	 */
	private static ImageFile OpenFileOnSource(final ATADevice underlyingDisk, final ExtentList extents,
			final String fileName, long fsSize) throws ATADeviceException, IOException {
		if (fileName.toUpperCase().matches(".*\\.E01")) // EWF
		{
			final CachedFragmentedImageFile cachedFile = new CachedFragmentedImageFile(underlyingDisk, extents);
			final ATADiskReadable clusterLinearizer = new ATADiskReadable(new ATADiskBlockDevice(cachedFile), fsSize);
			return new EWFImageFile(cachedFile, clusterLinearizer);
		} else
			return new FragmentedImageFile(underlyingDisk, extents);
	}

	/**
	 * Closes every controller in __Controllers order.
	 */
	void Stop() {
		for (ATAController controller : __Controllers)
			controller.Close();
	}

	/**
	 * Returns a status container instead of throwing for device or file-system problems; only a
	 * null channel throws.
	 */
	private ListFilesOnTargetContainer TryGetFilesFromExFat(final ATAChannel channel) {
		if (channel == null)
			throw new IllegalArgumentException("channel");

		ATADisk curDisk;
		ExFat exFat;
		try {
			curDisk = (ATADisk) channel.MasterDevice();
			// An open exFAT image file is unwrapped to its underlying disk so that the volume
			// itself is read.
			if (curDisk instanceof ExFatImageFile)
				curDisk = ((ExFatImageFile) curDisk).GetUnderlyingDisk();
			exFat = ExFatImageFile.GetExFatOnDisk(curDisk);
		} catch (ClassCastException | ATADeviceException ex) {
			TalvodorLogger.WriteError("TryGetFilesFromExFat" + ex.getMessage());
			return new ListFilesOnTargetContainer(ListFilesOnTargetResult.DeviceError);
		} catch (ExFATForeginFormatException ex) {
			TalvodorLogger.WriteError("TryGetFilesFromExFat" + ex.getMessage());
			return new ListFilesOnTargetContainer(ListFilesOnTargetResult.InvalidFileSystem);
		}

		final List<FileOnTargetContainer> files = new ArrayList<>();
		long freeSpace;

		try {
			for (FsDirectoryEntry entry : exFat.Root()) {
				try {
					FileOnTargetContainer file = new FileOnTargetContainer(entry.getName(), entry.getFile().getLength(),
							entry.getCreated());

					files.add(file);
				} catch (UnsupportedOperationException ex) {
					// The entry is not a file, but a directory
				}
			}

			// Free space is read after the listing, inside the same try, so an I/O error in either
			// step discards any partial list.
			freeSpace = exFat.FileSystem().getFreeSpace();
		} catch (IOException ex) {
			TalvodorLogger.WriteError("TryGetFilesFromExFat" + ex.getMessage());
			return new ListFilesOnTargetContainer(ListFilesOnTargetResult.DeviceError);
		}

		return new ListFilesOnTargetContainer(ListFilesOnTargetResult.OK, files, freeSpace);

	}

	/**
	 * The channel's last image file is recorded with size 0 before the open is attempted, even if
	 * the file turns out not to exist. On success the master is replaced by the opened file and
	 * the size is SectorCount * SectorSize, for example 2048 * 512 = 1,048,576 bytes.
	 */
	protected ExFatFileNameSizeContainer OpenExistingFileOnTarget(final ATAChannel channel, final String fileName,
			int sectorSize) {
		if (fileName == null)
			throw new IllegalArgumentException("fileName");
		if (channel == null)
			throw new IllegalArgumentException("channel");

		final ATADevice device = channel.MasterDevice();
		channel.SetLastImageFile(new LastImageFile(fileName, 0, sectorSize));

		if (device instanceof ATADisk) {
			final ATADisk curDisk = (ATADisk) device;

			ExFatImageFile imgFile;

			try {
				imgFile = new ExFatImageFile(curDisk, sectorSize);
				imgFile.OpenOrCreateEmpty(fileName);

				// A newly created or missing file reports NotExists, and the master stays the raw
				// disk.
				if (imgFile.IsNewFile() || !imgFile.HasFile())
					return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.NotExists, 0);
			} catch (ExFATFileExistsOtherSizeException | ExFatFileCreationException e) {
				TalvodorLogger.WriteError("OpenExistingFileOnTarget" + e.getMessage());
				return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.FileSystemError, 0);
			} catch (ExFATForeginFormatException e) {
				TalvodorLogger.WriteError("OpenExistingFileOnTarget" + e.getMessage());
				return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.InvalidFileSystem, 0);
			} catch (IOException | ATADeviceException e) {
				TalvodorLogger.WriteError("OpenExistingFileOnTarget" + e.getMessage());
				return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.DeviceError, 0);
			}

			channel.SetMasterDevice(imgFile);
			return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.OK, imgFile.SectorCount() * imgFile.SectorSize());
		} else
			return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.DeviceError, 0);
	}

	/**
	 * With preallocate, the file is created at fileSize bytes. Otherwise it is created at one
	 * sector and that sector is written with zeros, so a 4096-byte sector size gives a 4096-byte
	 * file. An existing file returns AlreadyExist and the master is not swapped, but the last
	 * image file has already been recorded.
	 */
	public ExFatFileCreationResult CreateOrPreallocateFileOnTarget(final String fileName, long fileSize,
			boolean preallocate, int sectorSize) {
		if (fileName == null)
			throw new IllegalArgumentException("fileName");
		if (preallocate && fileSize <= 0)
			throw new IllegalArgumentException("preallocate && fileSize <= 0: ");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		final ATADevice device = channel.MasterDevice();

		channel.SetLastImageFile(new LastImageFile(fileName, fileSize, sectorSize));
		if (device instanceof ATADisk) {
			final ATADisk curDisk = (ATADisk) device;

			ExFatImageFile imgFile;

			try {
				imgFile = new ExFatImageFile(curDisk, sectorSize);
				imgFile.OpenOrCreateEmpty(fileName);

				// OpenOrCreateEmpty only prepares the entry; IsNewFile tells whether the file
				// still has to be created.
				if (imgFile.IsNewFile()) {
					if (preallocate)
						imgFile.CreateFromEmpty(fileSize);
					else {
						imgFile.CreateFromEmpty(sectorSize);
						imgFile.WriteSectors(new byte[sectorSize], 0, 1);
					}
				} else
					return ExFatFileCreationResult.AlreadyExist;
			} catch (ExFatFileAlreadyExists | ExFATFileExistsOtherSizeException ex) {
				TalvodorLogger.WriteError("CreateOrPreallocateFileOnTarget" + ex.getMessage());
				return ExFatFileCreationResult.AlreadyExist;
			} catch (ExFATForeginFormatException ex) {
				TalvodorLogger.WriteError("OpenExistingFileOnTarget" + ex.getMessage());
				return ExFatFileCreationResult.InvalidFileSystem;
			} catch (ExFATFileNameTooLongException ex) {
				TalvodorLogger.WriteError("CreateOrPreallocateFileOnTarget" + ex.getMessage());
				return ExFatFileCreationResult.FileError;
			} catch (ExFATNoFreeClustersException | ExFATDiskTooSmallException ex) {
				TalvodorLogger.WriteError("CreateOrPreallocateFileOnTarget" + ex.getMessage());
				return ExFatFileCreationResult.NoFreeSpace;
			} catch (IOException | ATADeviceException ex) {
				TalvodorLogger.WriteError("CreateOrPreallocateFileOnTarget" + ex.getMessage());
				return ExFatFileCreationResult.DeviceError;
			}

			// Only a successful creation makes the new file the channel master.
			channel.SetMasterDevice(imgFile);
			return ExFatFileCreationResult.OK;
		} else
			return ExFatFileCreationResult.DeviceError;
	}

	/**
	 * Does nothing unless the master is a VeraCrypt volume. The underlying disk is restored as
	 * master before the volume is closed.
	 */
	public void CancelUnlockVeracryptVolume() {
		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		final ATADevice device = channel.MasterDevice();

		if (device instanceof VeracryptDisk) {
			final VeracryptDisk veracryptDisk = (VeracryptDisk) device;

			veracryptDisk.SetUnderlyingDiskAsChannelMasterDevice();
			veracryptDisk.Close(-1);
		}
	}

	/**
	 * Any Throwable from opening the volume is logged and gives false, leaving the raw disk as
	 * master; a non-disk master throws instead.
	 */
	public boolean UnlockVeracryptVolume(String password) {
		Require.NotNull(password);

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		final ATADevice device = channel.MasterDevice();

		if (!(device instanceof ATADisk))
			throw new IllegalStateException("Veracrypt volume can only exist on ATADisk");

		final ATADisk curDisk = (ATADisk) device;

		try {
			VeracryptDisk volume = new VeracryptDisk(curDisk, password);

			channel.SetMasterDevice(volume);
			return true;
		} catch (final Throwable e) {
			TalvodorLogger.WriteError("UnlockVeracryptVolume" + e.getMessage());
			return false;
		}
	}

	/**
	 * Returns the file length, or -1 when the file is absent, the master is neither an image file
	 * nor a disk, or reading the volume fails. An open image file answers for itself through
	 * CheckPrepareGetLength.
	 */
	public long CheckFileOnTarget(final String fileName) {
		if (fileName == null)
			throw new IllegalArgumentException("fileName");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		final ATADevice curDevice = channel.MasterDevice();

		if (curDevice instanceof ExFatImageFile) {
			final ExFatImageFile file = (ExFatImageFile) curDevice;

			return file.CheckPrepareGetLength(fileName);
		} else if (curDevice instanceof ATADisk) {
			try {
				final ExFat exfat = ExFatImageFile.GetExFatOnDisk((ATADisk) curDevice);

				// The root is looked up twice: once with hasEntry to avoid a missing-entry lookup,
				// then with getEntry for the length.
				return exfat.Root().hasEntry(fileName) ? exfat.Root().getEntry(fileName).getFile().getLength() : -1;
			} catch (ATADeviceException | IOException ex) {
				TalvodorLogger.WriteError("CheckFileOnTarget" + ex.getMessage());
				return -1;
			}

		} else
			return -1;

	}

	/**
	 * Gives -1 on device or I/O errors. A master that is not an ATADisk raises an uncaught
	 * ClassCastException.
	 */
	public long GetFreeSpaceExFat() {

		final ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		final ATADevice curDevice = channel.MasterDevice();

		try {
			final ExFat exfat = ExFatImageFile.GetExFatOnDisk((ATADisk) curDevice);

			return exfat.FileSystem().getFreeSpace();
		} catch (ATADeviceException | IOException ex) {
			TalvodorLogger.WriteError("GetFreeSpaceExFat" + ex.getMessage());
			return -1;
		}
	}

	/**
	 * Writes data at offset into filePath on the master's exFAT volume and returns data.length, or
	 * -1 on device or I/O errors.
	 */
	public long WriteToReportNearFile(byte[] data, long offset, String filePath) {

		final ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		final ATADevice curDevice = channel.MasterDevice();
		try {
			final ExFat exfat = ExFatImageFile.GetExFatOnDisk((ATADisk) curDevice);

			// The requested size is offset, or 1 when offset is 0 or negative; for example offset
			// 0 asks for a 1-byte file.
			FsFile file = exfat.GetOrCreateFile(filePath, offset > 0 ? offset : 1);

			ByteBuffer buf = ByteBuffer.allocateDirect(data.length);
			buf.put(data);
			// clear resets the position to 0 and the limit to data.length, so the write sees every
			// byte. Without it the position would sit at the end after put.
			buf.clear();

			file.write(offset, buf);
			file.flush();

			return data.length;
		} catch (ATADeviceException | IOException ex) {
			TalvodorLogger.WriteError("WriteToReportNearFile" + ex.getMessage());
			return -1;
		}

	}

	/**
	 * Gives false on device or I/O errors, the same answer as a missing entry.
	 */
	public boolean CheckExfatFileExists(String filename) {
		final ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		final ATADevice curDevice = channel.MasterDevice();
		try {
			final ExFat exfat = ExFatImageFile.GetExFatOnDisk((ATADisk) curDevice);

			return exfat.Root().hasEntry(filename);
		} catch (ATADeviceException | IOException ex) {
			TalvodorLogger.WriteError("CheckExfatFileExists" + ex.getMessage());
			return false;
		}
	}

	/**
	 * Abort, progress and format all pass the master device to ExFatFormatter. A non-disk master
	 * raises ClassCastException.
	 */
	public void AbortFormatExFat() {
		final ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		final ATADevice curDevice = channel.MasterDevice();
		ExFatFormatter.Abort((ATADisk) curDevice);
	}

	public int ProgressFormatExFat() {
		final ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		final ATADevice curDevice = channel.MasterDevice();
		return ExFatFormatter.Progress((ATADisk) curDevice);
	}

	public boolean FormatDriveExFat(String label, int sectorsPerCluster, long firstErrorLba, String password) {
		final ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		final ATADevice curDevice = channel.MasterDevice();
		return ExFatFormatter.Format((ATADisk) curDevice, label, password, sectorsPerCluster, firstErrorLba);
	}

	/**
	 * Errors are logged and swallowed, so the caller gets no result.
	 */
	public void FormatDriveExFatDebug() {
		final ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		final ATADevice curDevice = channel.MasterDevice();
		try {
			ExFat.FormatDriveDebug((ATADisk) curDevice, 65536);
		} catch (final Throwable ex) {
			TalvodorLogger.WriteError("FormatDriveExFat" + ex.getMessage());
		}

	}

	/**
	 * Only the upper bounds of the channel and device indexes are checked. A controller index out
	 * of range, or a negative byte, surfaces as an array or list index exception. An empty device
	 * slot reaches SetCurrentDevice as null.
	 */
	public void SelectDevice(byte controllerIndex, byte channelIndex, byte deviceIndex) {
		// controller index -86 (0xAA) selects a client device
		if (controllerIndex == -86) {
			UnitCore.Instance().SetCurrentClientDevice(deviceIndex);
			return;
		} 
		
		ArrayList<ATAChannel> channels = __Controllers[controllerIndex].Channels();

		if (channelIndex >= channels.size())
			throw new IllegalArgumentException("Wrong selection of channel: Channel=" + channelIndex);

		ATAChannel selectedChannel = channels.get(channelIndex);

		if (deviceIndex >= selectedChannel.Devices().length)
			throw new IllegalArgumentException("Wrong selection of device:  Device=" + deviceIndex);

		SetCurrentDevice(selectedChannel.Devices()[deviceIndex]);
	}

	/**
	 * Returns the field itself, so callers share and can alter the controller array.
	 */
	public ATAController[] GetControllers() {
		return __Controllers;
	}

	/**
	 * Abort and cancel apply to this thread's current device and need one to be selected.
	 */
	public void AbortOperation() {
		CurrentDevice().AbortCurrentOperation();
	}

	public void CancelAbortOperation() {
		CurrentDevice().CancelAbortCurrentOperation();
	}

	/**
	 * This and the following register, status and reset wrappers validate their arguments, resolve
	 * the current channel, and delegate without further logic.
	 */
	public final ATAStatus GetStatusForMonitor(final ATADeviceLocation location) {
		if (location == null)
			throw new IllegalArgumentException("location");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		return channel.GetStatusForMonitor(location);
	}

	public final void InitChannel(final ATADeviceLocation location) {
		if (location == null)
			throw new IllegalArgumentException("location");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		channel.InitChannel(location);
	}

	/**
	 * Returns {product id, vendor id} for an attached USB channel, and null for any other or
	 * detached channel.
	 */
	public long[] GetUsbProductAndVendorId(ATADeviceLocation location, int timeout) {
		if (location == null)
			throw new IllegalArgumentException("location");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		if (channel.IsDeviceAttached() && channel instanceof USBChannel) {
			USBChannel usbChannel = (USBChannel) channel;
			long[] result = new long[2];
			result[0] = usbChannel.GetIdProduct();
			result[1] = usbChannel.GetIdVendor();
			return result;
		} else
			return null;
	}

	/**
	 * Returns -1 when the channel is not an attached NVMe channel.
	 */
	public long GetVendorIdForNvme() {
		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		if (channel.IsDeviceAttached() && channel instanceof NvmeChannel) {
			NvmeChannel nvmeChannel = (NvmeChannel) channel;
			return nvmeChannel.VendorId();
		} else
			return -1;
	}

	/**
	 * After identifying, the channel's device slot is updated. If no usable device could be
	 * installed, the status is rewritten to idsNotDetected while the original DeviceInfo is kept.
	 */
	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
		if (location == null)
			throw new IllegalArgumentException("location");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		ATAIdentifyStatusWithData result = channel.IdentifyDevice(location, timeout);

		boolean res = SetIdentifiedDeviceIfNew(location, channel, result);
		if (!res) {
			result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, result.DeviceInfo());
		}

		return result;
	}

	public ExFatFileNameSizeContainer OpenExistingFileOnTarget(final String fileName, int sectorSize) {
		if (fileName == null)
			throw new IllegalArgumentException("fileName");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		return OpenExistingFileOnTarget(channel, fileName, sectorSize);
	}

	public ListFilesOnTargetContainer ListFilesOnTarget() {
		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		return TryGetFilesFromExFat(channel);
	}

	/**
	 * Changing the mode from a non-target channel applies it to every non-target channel on every
	 * controller. From the target channel only that channel changes.
	 */
	public void SetChannelMode(ChannelMode mode) {
		final ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		if (!channel.IsTarget()) {
			for (ATAController controller : __Controllers) {
				for (ATAChannel currentChannel : controller.Channels()) {
					if (!currentChannel.IsTarget())
						currentChannel.SetChannelMode(mode);
				}
			}
		} else
			channel.SetChannelMode(mode);
	}

	/**
	 * An outgoing transfer needs data; incoming transfers may pass null.
	 */
	public final ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData, DataDirection direction,
			int rdyTimeout, int transferSize) {
		if (direction == null)
			throw new IllegalArgumentException("direction");
		if (direction.equals(DataDirection.ddOut) && byteData == null)
			throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");
		if (regs == null)
			throw new IllegalArgumentException("regs");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		return channel.ProcessATACommand(regs, byteData, direction, rdyTimeout, transferSize);
	}

	/**
	 * 48-bit commands take low and high register sets and are accepted only on AHCI channels.
	 */
	public final ATAResultWithData ProcessATACommand48(ATARegisters regsLo, ATARegisters regsHi, byte[] byteData,
			DataDirection direction, int rdyTimeout, int transferSize) {
		if (direction == null)
			throw new IllegalArgumentException("direction");
		if (direction.equals(DataDirection.ddOut) && byteData == null)
			throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");
		if (regsLo == null || regsHi == null)
			throw new IllegalArgumentException("regsLo == null || regsHi == null");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		if (!(channel instanceof AHCIChannel))
			throw new IllegalArgumentException("Current channel is not AHCIChannel");

		return channel.ProcessATACommand48(regsLo, regsHi, byteData, direction, rdyTimeout, transferSize);
	}

	/**
	 * Accepted only on HDD channels, where the transfer size is worked out during the command.
	 */
	public final ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] byteData,
			DataDirection direction, int rdyTimeout) {
		if (direction == null)
			throw new IllegalArgumentException("direction");
		if (direction.equals(DataDirection.ddOut) && byteData == null)
			throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");
		if (regs == null)
			throw new IllegalArgumentException("regs == null");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		if (!(channel instanceof HDDChannel))
			throw new IllegalArgumentException("Current channel is not HDDChannel");

		return ((HDDChannel) channel).ProcessATACommandWithUnknownTransferSize(regs, byteData, direction, rdyTimeout);
	}

	public final byte ReadB(final IDERegister reg) {
		if (reg == null)
			throw new IllegalArgumentException("reg");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		return channel.ReadB(reg);
	}

	public final ATAResultWithData ReadSectorDirect() {
		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		return channel.ReadSectorDirect();
	}

	public final ATAStatus ReadStatus(final ATADeviceLocation location) {
		if (location == null)
			throw new IllegalArgumentException("location");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		return channel.ReadStatus(location);
	}

	public final ATAStatus ReadStatusImmediate(final ATADeviceLocation location) {
		if (location == null)
			throw new IllegalArgumentException("location");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		return channel.ReadStatusImmediate(location);
	}

	public final short ReadW(final IDERegister reg, final ATADeviceLocation location) {
		if (location == null)
			throw new IllegalArgumentException("location");

		if (reg == null)
			throw new IllegalArgumentException("reg");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		return channel.ReadW(reg, location);
	}

	public final void Reset(final ATADeviceLocation location) {
		if (location == null)
			throw new IllegalArgumentException("location");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		channel.Reset(location);
	}

	public final void WriteB(final IDERegister reg, final byte value) {
		if (reg == null)
			throw new IllegalArgumentException("reg");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		channel.WriteB(reg, value);
	}

	public final int WriteSectorDirect(final byte[] data) {
		if (data == null)
			throw new IllegalArgumentException("data");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		return channel.WriteSectorDirect(data);
	}

	public final void WriteW(final IDERegister reg, final short value) {
		if (reg == null)
			throw new IllegalArgumentException("reg");

		final ATAChannel channel = Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");

		channel.WriteW(reg, value);
	}

	/**
	 * The chosen IDE location is selected before reading. A read with a null Result is closed and
	 * replaced by a buffer holding an empty result, so callers always get a non-null result.
	 */
	public final CopyBuffer ReadSectorsTimeout(final ATADeviceLocation location, final long LBA, final int LBCount,
			final IOMode mode, final int timeOut, boolean useReadLong) throws ATADeviceException {

		if (mode == null)
			throw new IllegalArgumentException("mode");
		if (location == null)
			throw new IllegalArgumentException("location");

		final ATADisk disk = CurrentDisk();

		SelectLocationIfIDE(disk, location);

		final CopyBuffer result = disk.ReadSectors(1, LBA, LBCount, mode, timeOut, useReadLong);

		if (result.Result() == null) {
			result.close();
			return new CopyBuffer(DiskResultWithData.CreateEmpty());
		}

		return result;
	}

	/**
	 * Times the verify and stores microseconds as an int. For example, 2,500,000 ns becomes 2500.
	 */
	public final ATAResultWithData VerifySectors(final ATADeviceLocation location, final long LBA, final short LBCount)
			throws ATADeviceException {
		if (location == null)
			throw new IllegalArgumentException("location");

		long start = System.nanoTime();

		final ATAResultWithData result = CurrentDevice().VerifySectors(location, LBA, LBCount);

		long end = System.nanoTime();
		int time = (int) ((end - start) / 1000);
		result.SetSectorInfo(time);
		return result;

	}

	public final DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException {
		ATADisk disk = CurrentDisk();
		if (disk == null)
			throw new IllegalArgumentException("Current device is not identified");

		return disk.WriteSectors(byteData, LBA, LBCount);
	}

	/**
	 * Builds the write buffer for the fill type, then writes LBCount sectors from it with a
	 * timeout of 10000. The buffer is the one at this channel's UniqueIndex, so erases on
	 * different channels do not overwrite each other's contents.
	 */
	public final DiskResultWithData EraseWithPattern(final ATADeviceLocation location, final long LBA,
			int LBCount, int bytesPerLB, FillType fillType, String pattern) throws ATADeviceException {
		if (fillType == null)
			throw new IllegalArgumentException("fillType");

		final ATADisk disk = CurrentDisk();

		final PatternBuffer currentBuffer = __FillOrEraseBuffer[disk.Channel().UniqueIndex()];

		if (fillType.equals(FillType.Pattern) || fillType.equals(FillType.NIST)) {
			// NIST is written as the pattern "00" and shares the pattern path.
			if (fillType == FillType.NIST)
				pattern = "00";

			// The whole 2 MiB buffer is refilled only on a change of type or pattern or on a new
			// session, for example 4096 sectors at 512 bytes. Continuing calls reuse it untouched.
			if (!fillType.equals(currentBuffer.FillType()) || !pattern.equals(currentBuffer.Pattern())
					|| IsNewEraseSession(LBA)) {
				currentBuffer.SetPatternType(fillType, pattern);
				Helper.FillByteBufferWithPattern(currentBuffer.Buffer().Buffer(), pattern,
						FILL_OR_ERASE_BUFFER_SIZE / CurrentDevice().SectorSize(), CurrentDevice().SectorSize());

			}
		} else if (fillType.equals(FillType.LBANumber)) {
			// Clearing resets position and limit before the numbering helpers write into the
			// buffer.
			currentBuffer.Buffer().Buffer().clear();
			final ATADevice device = CurrentDevice();
			// A continuing LBA-number session writes only the numbers. The full fill path runs on
			// the first call or a new session, and only that path records LBA + LBCount in
			// __DiskToLastErasedLBA.
			if (fillType.equals(currentBuffer.FillType()) && !IsNewEraseSession(LBA)) {
				Helper.FillByteBufferWithLBANumberOnly(currentBuffer.Buffer().Buffer(), LBA, LBCount,
						device.SectorSize());
			} else {
				currentBuffer.SetPatternType(fillType, pattern);
				Helper.FillByteBufferWithLBANumber(currentBuffer.Buffer().Buffer(), LBA, LBCount, device.SectorSize());
				__DiskToLastErasedLBA.put(device, LBA + LBCount);
			}
		}

		else if (fillType.equals(FillType.DoD) || fillType.equals(FillType.Gost)) {
			// DoD and Gost go through FillPatternBufferAsRandom, which sets the buffer limit to
			// LBCount sectors.
			FillPatternBufferAsRandom(IsNewEraseSession(LBA), currentBuffer, fillType, pattern, LBCount);
		} else
			throw new UnsupportedOperationException(fillType.toString());

		return disk.WriteSectors(currentBuffer.Buffer(), LBA, LBCount, 10000);
	}

	/**
	 * When UnitCore has no sector yet, returns a placeholder with LBA -1, count 1 and a zeroed
	 * standard-size sector.
	 */
	public BlockWithData GetLastSectorForHexViewer() {
		BlockWithData res = UnitCore.Instance().GetLastSectorForHexViewer();
		if (res == null)
			res = new BlockWithData(-1, 1, new byte[CommonConstants.STANDARD_SECTOR_SIZE]);
		return res;
	}

	public ATAResultWithData[] MediaScanFlushResults() {
		return UnitCore.Instance().MediaScanFlushResults();
	}

	public void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType, int timeout) {
		if (mediaScanType == null)
			throw new IllegalArgumentException("mediaScanType");
		UnitCore.Instance().MediaScanStart(startLBA, endLBA, mediaScanType, timeout);
	}

	/**
	 * Marks the LBA through the SCT path of the current disk with the given timeout.
	 */
	public ATAResult MakeBad(Long lba, final int timeout) {
		ATADisk disk = CurrentDisk();
		return disk.MakeBadSCT(lba, timeout);

	}

	public void MediaScanEnd() {
		UnitCore.Instance().StopWorkerInternal();
	}

	/**
	 * Device comparison resolves the index triples into target disks first; any other method
	 * compares against the pattern inside UnitCore.
	 */
	public void StartComparing(long startSector, long endSector, CompareMethod compareMethod, String pattern, List<byte[]> targetDisks, short maxPowerCycles) {
		if (compareMethod == CompareMethod.Device) {
			List<ATADisk> targets = GetTargetDisks(targetDisks);
			UnitCore.Instance().StartDisksComparing(targets, startSector, endSector, maxPowerCycles);
		}
		else
			UnitCore.Instance().StartComparingWithPattern(startSector, endSector, compareMethod, pattern, maxPowerCycles);
	}

	public Pair<Long[], Object[]> FlushComparingResults() {
		return UnitCore.Instance().FlushComparingResults();

	}

	/**
	 * Uses StopWorker, unlike the media-scan, fill and write stops, which call StopWorkerInternal.
	 */
	public void StopComparing() {
		UnitCore.Instance().StopWorker();
	}

	/**
	 * Derives one worker index from the channel's UniqueIndex. Channels whose UniqueIndex exceeds
	 * 7 are rejected after derivation and before the worker starts.
	 */
	public void StartProcessWithFiles(ProcessWithFilesType processType, int[] settings) {
		int uniqueIndex = Channel().UniqueIndex();
		int index = Helper.DeriveIndexes(uniqueIndex, 1)[0];
		
		if (uniqueIndex > 7) {
			throw new UnsupportedOperationException("uniqueIndex > 7: " + uniqueIndex);
		}
		
		UnitCore.Instance().StartProcessWithFiles(index, processType, settings);

	}

	/**
	 * One index per hash type when hashing linearly, plus one for segment hashing. For example,
	 * two hash types with segments give 3 indexes.
	 */
	public void StartCalculateHash(CalculateHashContext context) {
		int uniqueIndex = Channel().UniqueIndex();
		int indexesCount = 0;
		if (context.CalculateLinearHash()) {
			indexesCount += context.HashTypes().size();
		} 
		
		if (context.CalculateBySegments()) {
			indexesCount++;
		}
		// Indexes are derived before the range check, but they are attached to the context only
		// after it passes.
		int[] indexes = Helper.DeriveIndexes(uniqueIndex, indexesCount);
		if (uniqueIndex > 7)
			throw new UnsupportedOperationException("uniqueIndex > 7: " + uniqueIndex);
		
		context.AddIndexes(indexes);
		
		UnitCore.Instance().StartCalculateHash(context);
	}

	public void SendBlockOfSegments(Queue<Block> segmentRanges, boolean isFinalBlock) {
		UnitCore.Instance().SendBlockOfSegments(segmentRanges, isFinalBlock);
	}

	public void StopWorkerWithoutRemove() {
		UnitCore.Instance().StopWorkerInternal();
	}

	public ChecksumCollection GetCalculateHashChecksum() {
		return UnitCore.Instance().GetCalculateHashChecksum();
	}

	public Object[] FlushCalculateHashResults() {
		return UnitCore.Instance().FlushCalculateHashResults();
	}

	public void StartWriteWorker() {
		UnitCore.Instance().StartWriteWorker();

	}

	public void PutBlockInWritingQueue(long LBA, long LBCount, byte[] data) {
		UnitCore.Instance().PutBlockInWritingQueue(LBA, LBCount, data);
	}

	public DiskResultWithData[] FlushWritingResults() {
		return UnitCore.Instance().FlushWritingResults();
	}

	public void StopWriteWorker() {
		UnitCore.Instance().StopWorkerInternal();

	}

	/**
	 * Reads lbCount sectors by DMA and compares them with this channel's fill buffer. Returns the
	 * first mismatching LBA, -1 when all sectors match, or startSector when the read fails. The
	 * buffer is closed by try-with-resources.
	 */
	public long CompareBlockWithPattern(long startSector, long lbCount, int sectorSize, String pattern) throws ATADeviceException {
		long result = -1;
		ATADisk disk = CurrentDisk();
		try (CopyBuffer copyBuffer = disk.ReadSectors(1, startSector, (int) lbCount, IOMode.DMA, CommonConstants.DEFAULT_TIMEOUT, false)) {
			if (copyBuffer != null && copyBuffer.Result() != null && copyBuffer.Result().DiskResult().equals(DiskResult.Ok)) {
				BlockComparisonResult comparisonResult = __BlockComparerWithoutResult.Compare(copyBuffer, __FillOrEraseBuffer[CurrentDisk().Channel().UniqueIndex()].Buffer(),
						new Block(startSector, (int) lbCount), sectorSize);

				if (comparisonResult.UnmatchedBlocks().length > 0)
					result = comparisonResult.UnmatchedBlocks()[0].LBA();
			} else {
				if (copyBuffer == null)
					TalvodorLogger.WriteWarning(
							"CompareBlockWithPattern(): copyBuffer == null.   startSector = " + startSector);

				else if (copyBuffer.Result() == null)
					TalvodorLogger.WriteWarning("CompareBlockWithPattern(): copyBuffer.SCSIResultWithData(). == null.   startSector = " + startSector);

				else
					TalvodorLogger.WriteWarning("CompareBlockWithPattern(): SCSIResult == " + copyBuffer.Result().DiskResult() + "    startSector = " + startSector);
				// A failed or empty read is reported as a mismatch at the first sector of the
				// block.
				result = startSector;
			}
		}
		return result;
	}

	public DiskResultWithData[] FlushFillEraserResults() {
		return UnitCore.Instance().FlushFillEraserResults();
	}

	public void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern) {
		UnitCore.Instance().StartFillEraser(startLBA, endLBA, type, pattern);
	}

	public void StopFillEraser() {
		UnitCore.Instance().StopWorkerInternal();
	}

	/**
	 * The cast runs first, so a non-HDD channel raises ClassCastException, while null passes the
	 * cast and reaches the explicit check.
	 */
	public void HardReset() {
		HDDChannel channel = (HDDChannel) Channel();

		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		channel.HardReset();
	}

	public void OnConnectionEstablished() {
		for (ATAController controller : __Controllers)
			controller.OnConnectionEstablished();
	}

	/**
	 * Clears only the buffer belonging to the current disk's channel.
	 */
	public void ClearFillOrEraseBuffer() {
		__FillOrEraseBuffer[CurrentDisk().Channel().UniqueIndex()].Clear();
	}

	/**
	 * Does nothing when the current device is not an ATADisk.
	 */
	public void FreeAllCopyBuffers() {
		if (!(CurrentDevice() instanceof ATADisk)) {
			return;
		}
		ATADisk disk = (ATADisk) CurrentDevice();
		disk.FreeAllCopyBuffers();
	}

	public ATADevice CurrentDevice() {
		return __ThreadToCurrentDeviceMap.get(Thread.currentThread());
	}

	/**
	 * Throws instead of returning null, including when the thread has no current device.
	 */
	public ATADisk CurrentDisk() throws IllegalArgumentException {
		ATADevice disk = CurrentDevice();
		if (!(disk instanceof ATADisk))
			throw new IllegalArgumentException("Current device is not identified");
		return (ATADisk) disk;
	}

	/**
	 * Returns ataERR with 0 when the current device is not an ATADisk; otherwise the flag picks
	 * the 48-bit or 28-bit command.
	 */
	public ATAResultWithData ReadNativeMaxAddress(boolean isLba48) {
		if (!(CurrentDevice() instanceof ATADisk))
			return new ATAResultWithData(ATAResult.ataERR, 0);
		ATAResultWithData result;

		if (isLba48)
			result = ((ATADisk) CurrentDevice()).ReadNativeMaxAddressExt();
		else
			result = ((ATADisk) CurrentDevice()).ReadNativeMaxAddress();

		return result;
	}

	/**
	 * A null device passes the cast and reaches the explicit check, while other device types raise
	 * ClassCastException. The device result is converted into an ATA result with timing.
	 */
	public ATAResult SetMaxAddress(long maxAddress, boolean isLba48, boolean isVolatile) {
		if (maxAddress <= 0)
			throw new IllegalArgumentException("maxAddress <= 0");
		ATAPassThroughDisk disk = (ATAPassThroughDisk) CurrentDevice();
		if (disk == null)
			throw new IllegalArgumentException("ATAPassThroughDisk is not identified");
		Result result;

		if (isLba48)
			result = disk.SetMaxAddressExt(maxAddress, isVolatile);
		else
			result = disk.SetMaxAddress(maxAddress, isVolatile);

		ATAResultWithData resultWithData = Helper.ConvertToATAResultWithMillitime(result);
		return resultWithData.Result();
	}

	/**
	 * An image file is unwrapped to its underlying disk so the physical drive is queried. A failed
	 * read returns an empty string.
	 */
	public String ReadSmart() {
		SCSIDisk disk;
		ATADevice device = CurrentDevice();
		if (device instanceof ImageFile) {
			IComplexDisk complexDisk = (IComplexDisk) device;
			disk = (SCSIDisk) complexDisk.GetUnderlyingDisk();
		} else {
			disk = (SCSIDisk) CurrentDevice();
		}
		if (disk == null)
			throw new IllegalArgumentException("SCSIDisk is not identified");
		Result result = disk.ReadSmart();
		return result.OK() ? result.Text() : "";
	}

	/**
	 * Maps the SMART status to 0 when OK, 1 when the failure text contains "Threshold", and 2 for
	 * any other failure.
	 */
	public int GetSmartStatus() {
		ATAPassThroughDisk disk = (ATAPassThroughDisk) CurrentDevice();
		if (disk == null)
			throw new IllegalArgumentException("SCSIDisk is not identified");
		Result res = disk.SmartStatus();
		int result;
		if (res.OK()) {
			result = 0;
		} else if (res.Text().contains("Threshold")) {
			result = 1;
		} else {
			result = 2;
		}

		return result;
	}

	/**
	 * Sends a trim for the block of lbCount sectors starting at lba and converts the result with
	 * timing.
	 */
	public ATAResultWithData Trim(long lba, long lbCount) {
		SCSIDisk disk = SCSIDisk();
		Result res = disk.Trim(new Block(lba, lbCount));
		return Helper.ConvertToATAResultWithMillitime(res);
	}

	/**
	 * The LBA48 flag of the read model chooses between the 48-bit and 28-bit verify commands.
	 */
	public ATAResultWithData ReadVerify(ReadModel readModel) {
		ATAResultWithData resWithData;
		if (readModel.isLba48())
			resWithData = CurrentDevice().ReadVerifyLBA48(readModel.getLba(), readModel.getLbaCount(), readModel.getTimeout());
		else
			resWithData = CurrentDevice().ReadVerifyLBA28(readModel.getLba(), readModel.getLbaCount(), readModel.getTimeout());

		return resWithData;

	}

	/**
	 * The elapsed time covers issuing the read and obtaining the buffer, and is stored in
	 * nanoseconds. A device exception gives ataERR with 0.
	 */
	public ATAResultWithData ReadSectors(ReadModel readModel) {
		long start = System.nanoTime();
		try (CopyBuffer buffer = CurrentDisk().ReadSectors(readModel.getLba().longValue(), readModel.getLbaCount(), IOMode.DMA, readModel.getTimeout())) {
			long elapsedTime = System.nanoTime() - start;
			ATAResultWithData res = Helper.ConvertToATAResultWithData(buffer.Result());
			res.SetTime(elapsedTime);
			return res;
		} catch (ATADeviceException e) {
			return new ATAResultWithData(ATAResult.ataERR, 0);
		}
	}

	/**
	 * Checks whether the current device is attached. On an IDE port the slave
	 * location is probed as well when the master is not attached.
	 */
	public boolean IsDeviceAttached() {

		CurrentDevice().Channel().ReadStatusImmediate(ATADeviceLocation.dlMaster);
		boolean res = CurrentDevice().Channel().IsDeviceAttached();
		if (!res && CurrentDevice().Channel().Port() == PortCommutation.IDE) {
			CurrentDevice().Channel().ReadStatusImmediate(ATADeviceLocation.dlSlave);
			return CurrentDevice().Channel().IsDeviceAttached();
		}

		return res;
	}

	/**
	 * Returns ataUserAborted when the current channel is not a SCSI channel holding a SCSIDisk in
	 * slot 0.
	 */
	public ATAResult SCSIStartStopUnit(boolean start, boolean unregisterDevice) {
		ATAChannel channel = CurrentDevice().Channel();
		if (channel instanceof SCSIChannel && ((SCSIChannel) channel).Devices()[0] instanceof SCSIDisk) {
			Result res = ((SCSIChannel) channel).Disk().StartStopUnit(start, unregisterDevice);
			return Helper.ConvertToATAResultWithMillitime(res).Result();
		} else
			return ATAResult.ataUserAborted;
	}

	/**
	 * Returns the channel of the first controller, in __Controllers order, that claims the GPIO
	 * index, or null.
	 */
	ATAChannel GetChannelByGpioIndex(final int gpioIndex) {
		for (final ATAController controller : __Controllers) {
			final ATAChannel channel = controller.ChannelByGpioIndex(gpioIndex);

			if (channel != null)
				return channel;
		}

		return null;
	}

	/**
	 * Returns false when no channel matches the index, as well as when the matched channel is
	 * idle.
	 */
	@Override
	public boolean IsChannelBusy(final int gpioIndex) {
		final ATAChannel channel;

		switch (gpioIndex) {
		// IDE bridge
		case GPIOMediator.IDE_GPIO_INDEX: {
			final IDEBridgeController ideBridgeController = IDEController();
			channel = ideBridgeController != null ? ideBridgeController.SourceChannel() : null;
		}
			break;

		// extension controller
		case 9: {
			final ExtensionControllerBase extensionController = ExtensionController();
			channel = extensionController != null ? extensionController.Channels().get(0) : null;
		}
			break;

		default:
			channel = GetChannelByGpioIndex(gpioIndex);
			break;
		}

		if (channel != null)
			return channel.IsCommandRunning();
		else
			return false;
	}

	@Override
	public void InIdeStateChange(boolean ideState) {
		final IDEBridgeController ideController = IDEController();

		if (ideController == null)
			return;

		if (ideState)
			ideController.Initialize();
		else
			ideController.Close();
	}

	@Override
	public void OnPowerChange(final int gpioIndex, final boolean enabled) {
		// The SATA controller is looked up again on each event. Only GPIO index 0 additionally
		// forwards the power change to the IDE bridge.
		final AHCIChannel channel = SataController().ChannelByGpioIndex(gpioIndex);

		if (channel != null)
			channel.OnPowerChange(enabled);

		final IDEBridgeController ideController = IDEController();
		if (gpioIndex == 0 && ideController != null)
			ideController.OnPowerChanged(enabled);
	}

	/**
	 * These lookups return the first controller of the requested type in __Controllers order.
	 * Since the constructor puts the bridge last, it is found after every other controller.
	 */
	public IDEBridgeController IDEController() {
		for (final ATAController controller : __Controllers)
			if (controller instanceof IDEBridgeController)
				return (IDEBridgeController) controller;

		return null;
	}

	public NvmeController NvmeController() {
		for (final ATAController controller : __Controllers)
			if (controller instanceof NvmeController)
				return (NvmeController) controller;

		return null;
	}

	public ExtensionControllerBase ExtensionController() {
		for (final ATAController controller : __Controllers)
			if (controller instanceof ExtensionControllerBase)
				return (ExtensionControllerBase) controller;

		return null;
	}

	public ProxySataController SataController() {
		for (final ATAController controller : __Controllers)
			if (controller instanceof ProxySataController)
				return (ProxySataController) controller;

		return null;
	}

	public ATAResult WaitReady(final ATADeviceLocation location, final Integer timeout) {
		return CurrentDevice().Channel().WaitRDY(location, timeout);
	}

	/**
	 * Assumes the current disk sits on an AHCI channel; any other channel raises
	 * ClassCastException.
	 */
	public void SwitchPortInterrupts(final boolean state) {
		((AHCIChannel) CurrentDisk().Channel()).SwitchPortInterrupts(state);
	}

	/**
	 * Returns an attachment flag for every non-IDE channel of every controller. USB channels are
	 * queried through their overload that takes true.
	 */
	public Map<ATAChannel, Boolean> CheckDeviceAttachedForAll(){
	    Map<ATAChannel, Boolean> map = Maps.newHashMap();
	    for (final ATAController controller : __Controllers)
		for (ATAChannel channel : controller.Channels()){
            if (channel.Port() == PortCommutation.IDE) {                   // IDE channels are skipped
                continue;
            }
            if (channel.Port() == PortCommutation.USB){
                map.put(channel, ((USBChannel) channel).IsDeviceAttached(true));
            } else {
                map.put(channel, channel.IsDeviceAttached());
            }
		}
	    return map;
    }

	public void StopProcessWithFiles() {
		UnitCore.Instance().StopWorker();
	}

	public ArrayList<ProcessedFile> FlushFilesProcess() {
		return UnitCore.Instance().FlushFilesProcess();
	}

	public void SendFileRangesToProcess(ArrayList<Long[]> ranges) {
		UnitCore.Instance().SendFileRangesToProcess(ranges);
	}

	public void SuspendFileProcesses() {
		UnitCore.Instance().SuspendProcessWithFiles();
		
	}

	public void ResumeFileProcesses() {
		UnitCore.Instance().ResumeProcessWithFiles();
		
	}
	
	/**
	 * Passes the sector ranges, flags and timeouts for the current channel straight to
	 * DarthVader.Destroy. The following activate, deactivate, restore and status calls act on the
	 * same channel.
	 */
	public void MakeFakeBads(long[] startSectors, long[] endSectors, boolean[] modifiers, long[] timeouts, boolean[] timeoutModifiers) {
		DarthVader.Destroy(CurrentDevice().Channel(), startSectors, endSectors, modifiers, timeouts, timeoutModifiers);
	}

	public void ActivateFakeBads() {
		DarthVader.Activate(CurrentDevice().Channel());
		
	}

	public void DeactivateFakeBads() {
		DarthVader.Deactivate(CurrentDevice().Channel());
		
	}
	
	public void ClearFakeBads() {
		DarthVader.Restore(CurrentDevice().Channel());
	}
	
	public boolean GetStatusFakeBads() {
		return DarthVader.GetStatus(CurrentDevice().Channel());
	}

	public Object[] FlushSegmentedCalculateHashResults(boolean isFinalFlush) {
		return UnitCore.Instance().FlushSegmentedCalculateHashResults(isFinalFlush);
	}

	public void StopSegmentedCalculateHash() {
		UnitCore.Instance().StopSegmentedCaclulateHash();
		
	}

	/**
	 * Uses one index per hash type. The indexes are added to the context before the UniqueIndex
	 * check, so a rejected call still leaves them on the context.
	 */
	public void StartSegmentedHashVerification(CalculateHashContext context) {
		int uniqueIndex = Channel().UniqueIndex();
		int indexesCount = context.HashTypes().size();
		int[] indexes = Helper.DeriveIndexes(uniqueIndex, indexesCount);
		context.AddIndexes(indexes);
		
		if (uniqueIndex > 7)
			throw new UnsupportedOperationException("uniqueIndex > 7: " + uniqueIndex);
		
		UnitCore.Instance().StartSegmentedHashVerification(context);	
	}

	public void AddSegmentToVerify(long startLba, long endLba) {
		UnitCore.Instance().AddSegmentToVerify(startLba, endLba);
		
	}

	public String GetVerifyingSegmentChecksum() {
		return UnitCore.Instance().GetVerifyingSegmentChecksum();
	}

	/**
	 * fileInfo[0] must be the file name and fileInfo[1] a Long size. These casts run before the
	 * try, so a wrong element type is not caught. The file is opened over the channel's master
	 * device.
	 */
	public boolean SelectFileOnSource(Object[] fileInfo) {
		ATAChannel channel = CurrentDevice().Channel();
		String fileName = (String) fileInfo[0];
		long fsSize = (Long) fileInfo[1];

		try {
			channel.SetExtents(fileInfo);
			// File mode is set before opening, so SetIdentifiedDeviceIfNew reopens the file after
			// a later re-identification.
			channel.SetChannelMode(ChannelMode.FileOnMasterDevice);

			ImageFile file = OpenFileOnSource(channel.MasterDevice(), channel.GetExtents(), fileName, fsSize);
			channel.SetMasterDevice(file);

			// The standard sector size is recorded as the last image file's sector size.
			channel.SetLastImageFile(new LastImageFile(fileName, fsSize, CommonConstants.STANDARD_SECTOR_SIZE));

			return true;

		} catch (Throwable e) {
			TalvodorLogger.Write(e);
			// Any failure returns the channel to device mode; the extents already stored stay on
			// the channel.
			channel.SetChannelMode(ChannelMode.Device);

			return false;
		}
	}
}
