package quareLio;

import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DriveFamily;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.ReadWritable;
import DalmeTix.SmartProccesor;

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

import drives.nvme.NvmeDisk;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

//The unit's side of the PC client's link: each request is answered by the handler of the Commands id it names
public class DSEthernetRouter
{
    private interface Handler
    {
        Object Handle(Request request) throws Exception;
    }

    //A request's device and its fields, taken as arguments in their order
    private static final class Request
    {
        private final byte[] __Device;
        private final Object[] __Fields;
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
            mediator.SelectDevice(__Device[0], __Device[1], __Device[2]);
            return mediator;
        }

        @SuppressWarnings("unchecked")
        <T> T Next()
        {
            return (T) __Fields[__Next++];
        }

        <E extends Enum<E>> E Next(Class<E> type)
        {
            return type.getEnumConstants()[this.<Integer>Next()];
        }
    }

    private final GPIOMediator __GPIOMediator;
    private final SocketList __RequestSockets;
    private final ReverseSocketPool __ReverseSockets;
    private final TcpPacketGateway __Gateway;
    private final HashMap<String, Handler> __Handlers = new HashMap<>();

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
            return Arrays.stream(mediator.GetControllers()).mapToInt(controller -> controller.Channels().size()).toArray();
        });
        Route(Commands.IDENTIFY_DEVICE, request ->
            request.Mediator().IdentifyDevice(request.Next(ATADeviceLocation.class), request.Next()));
        Route(Commands.GET_SERVER_INFORMATION, request ->
            new String[] { DSEthernetApplication.GetVersion(), NetworkHelper.GetHostName() });
        Route(Commands.IS_DISKSENSE_2, request -> true);
        Route(Commands.READ_SMART, request -> request.Mediator().ReadSmart());
        Route(Commands.SMART_STATUS, request -> request.Mediator().GetSmartStatus());
        Route(Commands.SET_DEVICE_FAMILY, request ->
        {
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
            Imager.Apply(request.__Device, BinaryDataFormatter.ToObject(request.Next(), Settings.class));
            return null;
        });
        Route(Commands.IMAGING_PREPARE, request ->
        {
            byte[] device = request.__Device;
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
        Route(Commands.GET_CHECKSUM_CALCULATION_STATE, request -> Imager.Of(request.__Device).ChecksumState());
        Route(Commands.VALIDATE_REGULAR_EXPRESSIONS, request ->
            ArtifactsFacade.ValidateExpressions(BinaryDataFormatter.ToObject(request.Next(), String[].class)));
        Route(Commands.ARTIFACTS_FINDER_START, request ->
        {
            ReadWritable device = (ReadWritable) request.Mediator().CurrentDevice();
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

    private Object Process(String command, byte[] device, Object[] fields) throws Exception
    {
        Handler handler = __Handlers.get(command);
        if (handler == null)
            throw new UnsupportedOperationException("Unknown command " + command);
        return handler.Handle(new Request(device, fields));
    }

    //Binds the request sockets' ports and answers their clients, one thread a socket; the reverse and large sockets
    //wait for their clients in the background
    public void Start() throws TcpCommunicationException
    {
        for (int i = 0; i < CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT; ++i)
            __Gateway.Bind(__RequestSockets.Get(i));
        __RequestSockets.ForEach(socketInfo ->
        {
            socketInfo.StartListener(__Gateway, this::Process);
            return null;
        });
        __Gateway.Connect();
    }

    public void Stop()
    {
        __RequestSockets.ForEach(socketInfo ->
        {
            try { socketInfo.FinalizeSocket(); } catch (IOException ex) { TalvodorLogger.Write(ex); }
            return null;
        });
        __ReverseSockets.Stop();
    }
}
