package quareLio;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.DriveFamily;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.ReadWritable;
import DalmeTix.SmartProccesor;
import DalmeTix.USB.USBFlash;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Enums.TalvodorLogType;
import Common.ReadModel;
import Common.ShellHelper;
import Common.TalvodorLogger;
import Common.TransferSource;

import Communication.BinaryDataFormatter;
import Communication.Commands;
import Communication.CommunicationConstants;
import Communication.IQuickCommandSerializerFactory;
import Communication.NetworkHelper;
import Communication.Tcp.ReverseSocketPool;
import Communication.Tcp.SocketList;
import Communication.Tcp.TcpCommunicationException;
import Communication.Tcp.TcpPacketGateway;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Communication.LargeDataSender;
import MeltaNix.DrivesMediator;
import MeltaNix.Imaging.ArtifactsFinder;
import MeltaNix.Imaging.Artifacts.ArtifactsFacade;
import MeltaNix.Imaging.Imager;
import MeltaNix.Imaging.RemoteImager;
import MeltaNix.Imaging.Settings;
import MeltaNix.UnitCore;
import MeltaNix.Worker;

import Hashing.CalculateHashContext;
import Hashing.HashType;

import drives.nvme.NvmeDisk;

import gpio.measure.CurrentMeterImpl;

import ralmeLor.ComPort;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

//The unit's side of the PC client's link: each request is answered by the handler of the Commands id it names
public class DSEthernetRouter
{
    private interface Handler
    {
        Object Handle(Request request) throws Exception;
    }

    private interface Action
    {
        void Run(Request request) throws Exception;
    }

    //A request's device and its fields, taken as arguments in their order
    private static final class Request
    {
        /**
         * Three bytes, controller, channel and device, in that order; Mediator selects by them and
         * imaging keys on them.
         */
        private final byte[] __Device;
        private final Object[] __Fields;
        /**
         * The read cursor: each Next takes the following field. Java evaluates arguments left to
         * right, so f(request.Next(), request.Next()) reads them in wire order.
         */
        private int __Next;

        Request(byte[] device, Object[] fields)
        {
            __Device = device;
            __Fields = fields;
        }

        //The drives mediator, with the request's controller, channel and device selected for this socket's thread
        DrivesMediator Mediator()
        {
            DrivesMediator mediator = UnitCore.Instance().Mediator();
            // The selection is made on every call, so a handler reads the device this request
            // names, not the one a prior request on the socket chose.
            mediator.SelectDevice(__Device[0], __Device[1], __Device[2]);
            return mediator;
        }

        @SuppressWarnings("unchecked")
        <T> T Next()
        {
            // Unchecked: a field of another type fails with ClassCastException where it is used,
            // and reading past the last field throws ArrayIndexOutOfBoundsException.
            return (T) __Fields[__Next++];
        }

        <E extends Enum<E>> E Next(Class<E> type)
        {
            // The field is the constant's ordinal; a value out of range throws
            // ArrayIndexOutOfBoundsException.
            return type.getEnumConstants()[this.<Integer>Next()];
        }

        //An object's fields (README), here the registers' seven bytes
        ATARegisters Registers()
        {
            Object[] r = Next();
            // Each of the seven elements has to be a boxed Byte, or the cast throws.
            return new ATARegisters((Byte) r[0], (Byte) r[1], (Byte) r[2], (Byte) r[3], (Byte) r[4], (Byte) r[5], (Byte) r[6]);
        }

        ReadModel ReadModel()
        {
            Object[] m = Next();
            return new ReadModel((Boolean) m[0], (Long) m[1], (Short) m[2], (Integer) m[3]);
        }

        //The hash types as enum flags, then whether to hash linearly and by segments
        CalculateHashContext HashContext()
        {
            Object[] c = Next();
            EnumSet<HashType> types = EnumSet.noneOf(HashType.class);
            // Bit n of the mask selects the HashType whose ordinal is n: a mask of 5 selects
            // ordinals 0 and 2. Bits past the last constant are ignored.
            for (HashType type : HashType.values())
                if (((Long) c[0] & 1L << type.ordinal()) != 0)
                    types.add(type);
            return new CalculateHashContext(types, (Boolean) c[1], (Boolean) c[2]);
        }

        //An array whose elements are whole fields, each turned into an item
        <T> ArrayList<T> NextList(Function<Object, T> item)
        {
            // The whole array takes one field, so the cursor moves by one whatever its length.
            return Arrays.stream(this.<Object[]>Next()).map(item).collect(Collectors.toCollection(ArrayList::new));
        }
    }

    private final GPIOMediator __GPIOMediator;
    private final SocketList __RequestSockets;
    private final ReverseSocketPool __ReverseSockets;
    private final TcpPacketGateway __Gateway;
    /**
     * Filled only in the constructor and read after that; a second Route for one command replaces
     * the first.
     */
    private final HashMap<String, Handler> __Handlers = new HashMap<>();
    private volatile ComPort.ExternalPort __ComPort;
    /**
     * Read only when COM_OPEN builds the port, so a new rate does not change a port that is
     * already open.
     */
    private volatile int __ComBaudRate = 115200;

    public DSEthernetRouter(DSEthernetApplication application, GPIOMediator gpioMediator)
    {
        __GPIOMediator = gpioMediator;
        IQuickCommandSerializerFactory serializerFactory = () -> BinaryDataFormatter::new;
        __RequestSockets = new SocketList(CommunicationConstants.DEFAULT_RECEIVE_SOCKET_PORT,
            CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT, serializerFactory);
        __ReverseSockets = new ReverseSocketPool(serializerFactory);
        __Gateway = new TcpPacketGateway(__ReverseSockets);

        Route(Commands.INITIALIZE_DRIVES_CONFIGURATION, request ->
        {
            DrivesMediator mediator = UnitCore.Instance().Mediator();
            mediator.OnConnectionEstablished();
            // One int for each controller, its channel count, in GetControllers order.
            return Arrays.stream(mediator.GetControllers()).mapToInt(controller -> controller.Channels().size()).toArray();
        });
        Route(Commands.IDENTIFY_DEVICE, request ->
            request.Mediator().IdentifyDevice(request.Next(ATADeviceLocation.class), request.Next()));

        Route(Commands.IS_DEVICE_ATTACHED, request -> request.Mediator().IsDeviceAttached());
        Route(Commands.CHECK_DEVICE_ATTACHED_FOR_ALL, request ->
        {
            DrivesMediator mediator = UnitCore.Instance().Mediator();
            Map<ATAChannel, Boolean> attached = mediator.CheckDeviceAttachedForAll();
            // A nested array with one row per controller, one flag per channel in channel order; a
            // channel missing from the map gives null.
            return Arrays.stream(mediator.GetControllers()).map(controller -> controller.Channels().stream().map(attached::get).toArray()).toArray();
        });
        Route(Commands.GET_STATUS_FOR_MONITOR, request -> request.Mediator().GetStatusForMonitor(request.Next(ATADeviceLocation.class)));
        RouteAction(Commands.INIT_CHANNEL, request -> request.Mediator().InitChannel(request.Next(ATADeviceLocation.class)));
        RouteAction(Commands.SET_CHANNEL_MODE, request -> request.Mediator().SetChannelMode(request.Next(ChannelMode.class)));
        Route(Commands.WAIT_READY, request -> request.Mediator().WaitReady(request.Next(ATADeviceLocation.class), request.Next()));
        RouteAction(Commands.SWITCH_PORT_INTERRUPTS, request -> request.Mediator().SwitchPortInterrupts(request.Next()));
        Route(Commands.SCSI_START_STOP_UNIT, request -> request.Mediator().SCSIStartStopUnit(request.Next(), request.Next()));
        Route(Commands.GET_VENDOR_AND_PRODUCT_ID, request ->
            request.Mediator().GetUsbProductAndVendorId(request.Next(ATADeviceLocation.class), request.Next()));
        Route(Commands.GET_VENDOR_ID_NVME, request -> request.Mediator().GetVendorIdForNvme());
        // Holds only for a USBFlash device; any other current device throws ClassCastException.
        Route(Commands.IS_READ_ONLY_MODE, request -> ((USBFlash) request.Mediator().CurrentDevice()).IsReadOnlyMode());
        Route(Commands.IS_USB_WD_LOCKED, request -> ((USBFlash) request.Mediator().CurrentDevice()).IsWDLocked());
        Route(Commands.IDE_CONTROLLER_IS_ACTIVE, request -> UnitCore.Instance().Mediator().IDEController() != null);
        RouteAction(Commands.ABORT_OPERATION, request -> request.Mediator().AbortOperation());
        RouteAction(Commands.CANCEL_ABORT_OPERATION, request -> request.Mediator().CancelAbortOperation());
        RouteAction(Commands.FREE_ALL_COPY_BUFFERS, request -> request.Mediator().FreeAllCopyBuffers());
        RouteAction(Commands.CLEAR_FILL_ERASE_BUFFER, request -> request.Mediator().ClearFillOrEraseBuffer());

        //The ATA commands answer their result and the data buffer, read into for ddIn
        Route(Commands.PROCESS_ATA_COMMAND, request ->
        {
            // Registers and data are the first fields on the wire, so they are read before the
            // arguments that follow them.
            ATARegisters registers = request.Registers();
            byte[] data = request.Next();
            // The command fills data in place for ddIn, so the same array goes back with the
            // result.
            return new Object[] { request.Mediator().ProcessATACommand(registers, data, request.Next(DataDirection.class), request.Next(), request.Next()), data };
        });
        Route(Commands.PROCESS_ATA_COMMAND_48, request ->
        {
            // The low registers come before the high ones on the wire.
            ATARegisters registersLo = request.Registers();
            ATARegisters registersHi = request.Registers();
            byte[] data = request.Next();
            return new Object[] { request.Mediator().ProcessATACommand48(registersLo, registersHi, data, request.Next(DataDirection.class), request.Next(), request.Next()), data };
        });
        Route(Commands.PROCESS_ATA_COMMAND_WITH_UNKNOWN_TRANSFER_SIZE, request ->
        {
            ATARegisters registers = request.Registers();
            byte[] data = request.Next();
            return new Object[] { request.Mediator().ProcessATACommandWithUnknownTransferSize(registers, data, request.Next(DataDirection.class), request.Next()), data };
        });
        Route(Commands.READ_BYTE, request -> request.Mediator().ReadB(request.Next(IDERegister.class)));
        Route(Commands.READ_WORD, request -> request.Mediator().ReadW(request.Next(IDERegister.class), request.Next(ATADeviceLocation.class)));
        RouteAction(Commands.WRITE_BYTE, request -> request.Mediator().WriteB(request.Next(IDERegister.class), request.Next()));
        RouteAction(Commands.WRITE_WORD, request -> request.Mediator().WriteW(request.Next(IDERegister.class), request.Next()));
        Route(Commands.READ_STATUS, request -> request.Mediator().ReadStatus(request.Next(ATADeviceLocation.class)));
        Route(Commands.READ_STATUS_IMMEDIATE, request -> request.Mediator().ReadStatusImmediate(request.Next(ATADeviceLocation.class)));
        RouteAction(Commands.RESET, request -> request.Mediator().Reset(request.Next(ATADeviceLocation.class)));
        RouteAction(Commands.HARD_RESET, request -> request.Mediator().HardReset());
        Route(Commands.READ_SECTOR_DIRECT, request -> request.Mediator().ReadSectorDirect());
        Route(Commands.WRITE_SECTOR_DIRECT, request -> request.Mediator().WriteSectorDirect(request.Next()));

        //The read's result and the sectors read
        Route(Commands.READ_SECTORS_TIMEOUT, request ->
        {
            DrivesMediator mediator = request.Mediator();
            ATADeviceLocation location = request.Next(ATADeviceLocation.class);
            long LBA = request.Next();
            int LBCount = request.Next();
            try (CopyBuffer buffer = mediator.ReadSectorsTimeout(location, LBA, LBCount, request.Next(IOMode.class), request.Next(), request.Next()))
            {
                // Capped by both buffer size and request: 8 sectors of 512 bytes give 4096 bytes,
                // fewer if the buffer is smaller.
                byte[] data = new byte[Math.min(buffer.Size(), LBCount * mediator.CurrentDevice().SectorSize())];
                buffer.Buffer().get(0, data);
                // The try block closes the buffer once its data has been copied into the answer.
                return new Object[] { buffer.Result(), data };
            }
        });
        Route(Commands.WRITE_SECTORS, request -> request.Mediator().WriteSectors(request.Next(), request.Next(), request.Next()));
        Route(Commands.VERIFY_SECTORS, request ->
            request.Mediator().VerifySectors(request.Next(ATADeviceLocation.class), request.Next(), request.Next()));
        Route(Commands.READ_VERIFY, request -> request.Mediator().ReadVerify(request.ReadModel()));
        // Same handler as READ_VERIFY; the two commands differ only in their id.
        Route(Commands.READ_VERIFY_MEDIA_CHECK, request -> request.Mediator().ReadVerify(request.ReadModel()));
        Route(Commands.READ_SECTOR_MEDIA_CHECK, request -> request.Mediator().ReadSectors(request.ReadModel()));
        Route(Commands.ERASE_WITH_PATTERN, request -> request.Mediator().EraseWithPattern(request.Next(ATADeviceLocation.class),
            request.Next(), request.Next(), request.Next(), request.Next(FillType.class), request.Next()));
        Route(Commands.COMPARE_BLOCK_WITH_PATTERN, request ->
            request.Mediator().CompareBlockWithPattern(request.Next(), request.Next(), request.Next(), request.Next()));
        Route(Commands.READ_NATIVE_MAX_ADDRESS, request -> request.Mediator().ReadNativeMaxAddress(request.Next()));
        Route(Commands.SET_MAX_ADDRESS, request -> request.Mediator().SetMaxAddress(request.Next(), request.Next(), request.Next()));
        Route(Commands.TRIM, request -> request.Mediator().Trim(request.Next(), request.Next()));
        Route(Commands.MAKE_BAD, request -> request.Mediator().MakeBad(request.Next(), request.Next()));
        RouteAction(Commands.MAKE_FAKE_BADS, request ->
            request.Mediator().MakeFakeBads(request.Next(), request.Next(), request.Next(), request.Next(), request.Next()));
        RouteAction(Commands.ACTIVATE_FAKE_BADS, request -> request.Mediator().ActivateFakeBads());
        RouteAction(Commands.DEACTIVATE_FAKE_BADS, request -> request.Mediator().DeactivateFakeBads());
        RouteAction(Commands.CLEAR_FAKE_BADS, request -> request.Mediator().ClearFakeBads());
        Route(Commands.GET_STATUS_FAKE_BADS, request -> request.Mediator().GetStatusFakeBads());
        // Gets every field raw, not read through the cursor.
        Route(Commands.SELECT_FILE_ON_SOURCE, request -> request.Mediator().SelectFileOnSource(request.__Fields));

        Route(Commands.GET_LAST_SECTOR_FOR_HEX_VIEWER, request -> request.Mediator().GetLastSectorForHexViewer());
        RouteAction(Commands.MEDIA_SCAN_START, request ->
            request.Mediator().MediaScanStart(request.Next(), request.Next(), request.Next(MediaScanType.class), request.Next()));
        RouteAction(Commands.MEDIA_SCAN_END, request -> request.Mediator().MediaScanEnd());
        Route(Commands.MEDIA_SCAN_FLUSH_RESULTS, request -> request.Mediator().MediaScanFlushResults());
        RouteAction(Commands.START_COMPARING, request -> request.Mediator().StartComparing(request.Next(), request.Next(),
            request.Next(CompareMethod.class), request.Next(), request.NextList(byte[].class::cast), request.Next()));
        RouteAction(Commands.STOP_COMPARING, request -> request.Mediator().StopComparing());
        Route(Commands.FLUSH_COMPARING_RESULTS, request -> request.Mediator().FlushComparingResults());
        RouteAction(Commands.START_CALCULATE_HASH, request -> request.Mediator().StartCalculateHash(request.HashContext()));
        Route(Commands.FLUSH_CALCULATE_HASH_RESULTS, request -> request.Mediator().FlushCalculateHashResults());
        Route(Commands.GET_CALCULATE_HASH_CHECKSUM, request -> request.Mediator().GetCalculateHashChecksum().entrySet().stream()
            .map(checksum -> new Object[] { checksum.getKey(), checksum.getValue() }).toArray());
        Route(Commands.FLUSH_CALCULATE_HASH_SEGMENTED, request -> request.Mediator().FlushSegmentedCalculateHashResults(request.Next()));
        RouteAction(Commands.STOP_CALCULATE_HASH_SEGMENTED, request -> request.Mediator().StopSegmentedCalculateHash());
        RouteAction(Commands.SEND_BLOCK_OF_SEGMENTS, request -> request.Mediator().SendBlockOfSegments(
            new ArrayDeque<>(request.NextList(block -> new Block((Long) ((Object[]) block)[0], (Long) ((Object[]) block)[1]))), request.Next()));
        RouteAction(Commands.START_SEGMENTED_HASH_VERIFICATION, request -> request.Mediator().StartSegmentedHashVerification(request.HashContext()));
        RouteAction(Commands.ADD_SEGMENT_TO_VERIFY, request -> request.Mediator().AddSegmentToVerify(request.Next(), request.Next()));
        Route(Commands.GET_VERIFYING_SEGMENT_CHECKSUM, request -> request.Mediator().GetVerifyingSegmentChecksum());
        Route(Commands.GET_CHECKSUM_CALCULATION_STATE, request ->
        {
            // Called only to select the request's device before UnitCore is asked.
            request.Mediator();
            return UnitCore.Instance().GetChecksumCalculationState();
        });
        RouteAction(Commands.START_FILE_PROCESS, request ->
            request.Mediator().StartProcessWithFiles(request.Next(ProcessWithFilesType.class), request.Next()));
        RouteAction(Commands.STOP_FILE_PROCESS, request -> request.Mediator().StopProcessWithFiles());
        RouteAction(Commands.SUSPEND_FILE_PROCESS, request -> request.Mediator().SuspendFileProcesses());
        RouteAction(Commands.RESUME_FILE_PROCESS, request -> request.Mediator().ResumeFileProcesses());
        Route(Commands.FLUSH_FILE_PROCESS, request -> request.Mediator().FlushFilesProcess());
        RouteAction(Commands.SEND_FILE_RANGES_FILE_PROCESS, request -> request.Mediator().SendFileRangesToProcess(
            request.NextList(range -> Arrays.stream((long[]) range).boxed().toArray(Long[]::new))));
        RouteAction(Commands.START_WRITE_WORKER, request -> request.Mediator().StartWriteWorker());
        RouteAction(Commands.PUT_BLOCK_IN_WRITING_QUEUE, request ->
            request.Mediator().PutBlockInWritingQueue(request.Next(), request.Next(), request.Next()));
        Route(Commands.FLUSH_WRITING_RESULTS, request -> request.Mediator().FlushWritingResults());
        RouteAction(Commands.STOP_WRITE_WORKER, request -> request.Mediator().StopWriteWorker());
        RouteAction(Commands.START_FILL_ERASER, request ->
            request.Mediator().StartFillEraser(request.Next(), request.Next(), request.Next(FillType.class), request.Next()));
        RouteAction(Commands.STOP_FILL_ERASER, request -> request.Mediator().StopFillEraser());
        Route(Commands.FLUSH_FILL_ERASER_RESULTS, request -> request.Mediator().FlushFillEraserResults());
        RouteAction(Commands.STOP_WORKER, request ->
        {
            // As above, the call only selects the device before the worker is stopped.
            request.Mediator();
            UnitCore.Instance().StopWorker();
        });
        RouteAction(Commands.STOP_WORKER_WITHOUT_REMOVE, request -> request.Mediator().StopWorkerWithoutRemove());

        Route(Commands.OPEN_EXISTING_FILE_ON_TARGET, request -> request.Mediator().OpenExistingFileOnTarget(request.<String>Next(), request.Next()));
        Route(Commands.CREATE_OR_PREALLOCATE_FILE_ON_TARGET, request ->
            request.Mediator().CreateOrPreallocateFileOnTarget(request.Next(), request.Next(), request.Next(), request.Next()));
        Route(Commands.CHECK_FILE_ON_TARGET_CHANGED, request -> request.Mediator().CheckFileOnTarget(request.Next()));
        Route(Commands.GET_FREE_SPACE_EXFAT, request -> request.Mediator().GetFreeSpaceExFat());
        Route(Commands.WRITE_TO_REPORT_NEAR_FILE, request -> request.Mediator().WriteToReportNearFile(request.Next(), request.Next(), request.Next()));
        Route(Commands.CHECK_EXFAT_FILE_EXISTS, request -> request.Mediator().CheckExfatFileExists(request.Next()));
        Route(Commands.FORMAT_DRIVE_EX_FAT, request ->
            request.Mediator().FormatDriveExFat(request.Next(), request.Next(), request.Next(), request.Next()));
        RouteAction(Commands.ABORT_FORMAT_DRIVE_EX_FAT, request -> request.Mediator().AbortFormatExFat());
        Route(Commands.PROGRESS_FORMAT_DRIVE_EX_FAT, request -> request.Mediator().ProgressFormatExFat());
        RouteAction(Commands.FORMAT_DRIVE_EX_FAT_DEBUG, request -> request.Mediator().FormatDriveExFatDebug());
        Route(Commands.LIST_FILES_ON_TARGET, request -> request.Mediator().ListFilesOnTarget());
        Route(Commands.UNLOCK_VERACRYPT_VOLUME, request -> request.Mediator().UnlockVeracryptVolume(request.Next()));
        RouteAction(Commands.CANCEL_UNLOCK_VERACRYPT_VOLUME, request -> request.Mediator().CancelUnlockVeracryptVolume());

        Route(Commands.GPIO_GET_LAST_UNIT_STATE, request -> __GPIOMediator.UnitState());
        // Two values for each powered GPIO index, the I5 and I12 calibration, with 0.0 for an
        // index that has none.
        Route(Commands.GET_PORT_CALIBRATION, request -> Arrays.stream(GPIOMediator.POWERED_GPIO_INDEXES).mapToObj(gpioIndex -> new double[] {
            CurrentMeterImpl.INSTANCE.getPortCalibrationI5().getOrDefault(gpioIndex, 0.0),
            CurrentMeterImpl.INSTANCE.getPortCalibrationI12().getOrDefault(gpioIndex, 0.0) }).toArray());
        Route(Commands.COM_IS_OPEN, request -> __ComPort != null);
        Route(Commands.COM_GET_BAUD_RATE, request -> __ComBaudRate);
        RouteAction(Commands.COM_SET_BAUD_RATE, request -> __ComBaudRate = request.Next());
        RouteAction(Commands.COM_OPEN, request -> __ComPort = new ComPort.ExternalPort(__ComBaudRate));
        RouteAction(Commands.COM_CLOSE, request ->
        {
            if (__ComPort != null)
                __ComPort.close();
            __ComPort = null;
        });
        // Reads only the bytes available now, without waiting, so an idle port gives an empty
        // string; the port has to be open.
        Route(Commands.COM_READ, request ->
            new String(__ComPort.getInputStream().readNBytes(__ComPort.getInputStream().available()), StandardCharsets.US_ASCII));
        RouteAction(Commands.COM_WRITE, request -> __ComPort.getOutputSteam().write(request.<String>Next().getBytes(StandardCharsets.US_ASCII)));
        // readNBytes blocks until the asked count has arrived or the stream ends.
        Route(Commands.COM_READ_BYTES, request -> __ComPort.getInputStream().readNBytes(request.<Integer>Next()));
        RouteAction(Commands.COM_WRITE_BYTES, request -> __ComPort.getOutputSteam().write(request.<byte[]>Next()));
        Route(Commands.LOG_GET_LAST_RECORDS, request -> TalvodorLogger.GetLastRecordsOfLog());
        RouteAction(Commands.SWITCH_SERVER_LOGGING, request -> TalvodorLogger.SwitchLogging(request.Next(TalvodorLogType.class)));
        Route(Commands.CHECK_SERVER_LOGGING, request -> TalvodorLogger.IsLoggingNow(request.Next(TalvodorLogType.class)));
        Route(Commands.GET_SYSTEM_DIAGNOSTIC_INFORMATION, request ->
            new String[] { TalvodorLogger.GetLinuxDmesg(), TalvodorLogger.GetLinuxMemory(), TalvodorLogger.GetLinuxCpuInfo() });
        Route(Commands.RUN_SH_COMMANDS, request -> ShellHelper.RunShellCommandFull(request.Next()));
        Route(Commands.GET_MAC_ADDRESS_OF_ETHERNET_CARD, request -> NetworkHelper.GetMACAddress(NetworkHelper.FindUsedEthernetDevice()));
        Route(Commands.DS2_GET_STATIC_IP_CARD_INFO, request ->
            new Object[] { NetworkHelper.GetExistingIps(), NetworkHelper.GetMtu(NetworkHelper.ETH1_STATIC_DEVICE) });
        RouteAction(Commands.SET_SERVER_HOSTNAME, request -> NetworkHelper.SetHostName(request.Next()));
        RouteAction(Commands.RESET_SERVER_SOCKETS, request -> __ReverseSockets.Reset());
        Route(Commands.GET_SERVER_INFORMATION, request ->
            new String[] { DSEthernetApplication.GetVersion(), NetworkHelper.GetHostName() });
        Route(Commands.IS_DISKSENSE_2, request -> true);
        Route(Commands.READ_SMART, request -> request.Mediator().ReadSmart());
        Route(Commands.SMART_STATUS, request -> request.Mediator().GetSmartStatus());
        Route(Commands.SET_DEVICE_FAMILY, request ->
        {
            // Answers null, like an action.
            request.Mediator().CurrentDisk().SetFamily(request.Next(DriveFamily.class));
            return null;
        });
        Route(Commands.GET_SMART_TABLE_HOLDER, request ->
        {
            ATADisk disk = request.Mediator().CurrentDisk();
            return SmartProccesor.GetSmartTableHolder(disk.ReadSmartFeatureReadData().Bytes(), disk.ReadSmartFeatureThreshold().Bytes());
        });
        Route(Commands.GET_SMART_TEMPERATURE_HISTORY, request ->
            SmartProccesor.SmartHDATemperatureHistory(request.Mediator().CurrentDisk()).Bytes());
        Route(Commands.GET_SMART_ATTRIBUTE_NAME, request ->
            SmartProccesor.GetSmartAttributeName(request.Mediator().CurrentDisk(), request.<Integer>Next()));
        Route(Commands.GET_NVME_SMART_TABLE, request -> ((NvmeDisk)request.Mediator().CurrentDisk()).ReadSmart());

        CommandPacketRouter reverseRouter = new CommandPacketRouter(__ReverseSockets);
        Route(Commands.IMAGING_APPLY_SETTINGS_ON_SERVER, request ->
        {
            // Imaging is keyed by the request's device bytes, without selecting through the
            // mediator.
            Imager.Apply(request.__Device, BinaryDataFormatter.ToObject(request.Next(), Settings.class));
            return null;
        });
        Route(Commands.IMAGING_PREPARE, request ->
        {
            byte[] device = request.__Device;
            // The imager's reverse traffic goes through the reverse socket pool, not the request
            // socket.
            Imager.Of(device).Prepare(new RemoteImager(reverseRouter, new TransferSource(device[0], device[1], device[2]),
                new LargeDataSender(reverseRouter, 0)), UnitCore.Instance().Mediator().GetControllers());
            return null;
        });
        Route(Commands.START_IMAGING, request -> { Imager.Of(request.__Device).start(); return null; });
        Route(Commands.IMAGING_PAUSE, request -> { Imager.Of(request.__Device).Pause(request.Next()); return null; });
        Route(Commands.IMAGING_BEGIN_STOP, request -> { Imager.Of(request.__Device).BeginStop(); return null; });
        Route(Commands.IMAGING_MANUAL_JUMP, request -> { Imager.Of(request.__Device).Jump(request.Next()); return null; });
        Route(Commands.IMAGING_STOP_ARTIFACTS, request -> { Imager.Of(request.__Device).StopArtifacts(); return null; });
        Route(Commands.IMAGING_FLUSH_LOGS, request -> Imager.Of(request.__Device).FlushLogs());
        Route(Commands.IMAGING_FLUSH_ARTIFACTS, request -> Imager.Of(request.__Device).FlushArtifacts());
        Route(Commands.IMAGING_GET_SPEED_STATS, request -> Imager.Of(request.__Device).SpeedStats());
        Route(Commands.FLUSH_IMAGING_HASH_SEGMENTED, request -> Imager.Of(request.__Device).FlushHashSegments());
        Route(Commands.IMAGING_FLUSH_ENTROPY, request -> Imager.Of(request.__Device).FlushEntropy());
        Route(Commands.VALIDATE_REGULAR_EXPRESSIONS, request ->
            ArtifactsFacade.ValidateExpressions(BinaryDataFormatter.ToObject(request.Next(), String[].class)));
        Route(Commands.ARTIFACTS_FINDER_START, request ->
        {
            ReadWritable device = (ReadWritable) request.Mediator().CurrentDevice();
            // Worker.Start first stops any earlier worker on this device, whatever its kind, and
            // drops its results.
            Worker.Start(new ArtifactsFinder(device, BinaryDataFormatter.ToObject(request.Next(), Settings.class)));
            return null;
        });
        Route(Commands.ARTIFACTS_FINDER_FLUSH_ARTIFACTS, request ->
            Worker.Of((ReadWritable) request.Mediator().CurrentDevice(), ArtifactsFinder.class).FlushArtifacts());
        Route(Commands.ARTIFACTS_FINDER_FLUSH_RESULTS, request ->
            Worker.Of((ReadWritable) request.Mediator().CurrentDevice(), ArtifactsFinder.class).FlushResults());
    }

    private void Route(String command, Handler handler)
    {
        __Handlers.put(command, handler);
    }

    //A command without a result
    private void RouteAction(String command, Action action)
    {
        // Actions answer null, so every command returns something.
        Route(command, request ->
        {
            action.Run(request);
            return null;
        });
    }

    private Object Process(String command, byte[] device, Object[] fields) throws Exception
    {
        Handler handler = __Handlers.get(command);
        // Unknown ids throw instead of answering.
        if (handler == null)
            throw new UnsupportedOperationException("Unknown command " + command);
        return handler.Handle(new Request(device, fields));
    }

    //Binds the request sockets' ports and answers their clients, one thread a socket; the reverse and large sockets
    //wait for their clients in the background
    public void Start() throws TcpCommunicationException
    {
        // Every request socket is bound before any listener starts.
        for (int i = 0; i < CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT; ++i)
            __Gateway.Bind(__RequestSockets.Get(i));
        __RequestSockets.ForEach(socketInfo ->
        {
            // Each socket's requests go to Process on its own thread.
            socketInfo.StartListener(__Gateway, this::Process);
            return null;
        });
        // Connect comes last, once the request sockets are listening.
        __Gateway.Connect();
    }

    public void Stop()
    {
        __RequestSockets.ForEach(socketInfo ->
        {
            // A failing socket is logged, and the rest are still finalized.
            try { socketInfo.FinalizeSocket(); } catch (IOException ex) { TalvodorLogger.Write(ex); }
            return null;
        });
        __ReverseSockets.Stop();
        // The COM port, if it is open, is closed along with the sockets.
        if (__ComPort != null)
            __ComPort.close();
    }
}
