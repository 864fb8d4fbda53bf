package quareLio;

import DalmeTix.GPIO.GPIOMediator;

import Communication.BinaryDataFormatter;
import Communication.Commands;
import Communication.CommunicationConstants;

import MeltaNix.DrivesMediator;
import MeltaNix.UnitCore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DSEthernetRouterTest
{
    @TempDir
    Path __Folder;

    @Test
    void IdentifyThroughTheRequestSocketIsAnsweredByTheMediatorFromTheDrive() throws Exception
    {
        try (RandomAccessFile image = new RandomAccessFile(__Folder.resolve("source.img").toFile(), "rw"))
        {
            image.setLength(2048 * 512);
        }
        System.setProperty("ds.sata.port0", __Folder.resolve("source.img").toString());
        System.setProperty("ds.sysfs", __Folder.toString());
        UnitCore.Instance().Initialize(new DrivesMediator(), new DSEthernetRouter(null, GPIOMediator.Instance()));
        try (Socket client = new Socket("127.0.0.1", CommunicationConstants.DEFAULT_RECEIVE_SOCKET_PORT + 3))
        {
            BinaryDataFormatter formatter = new BinaryDataFormatter();
            ByteBuffer request = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).position(4);
            formatter.Write(request, Commands.IDENTIFY_DEVICE);
            request.put(new byte[3]).putInt(2);
            formatter.Write(request, 0);
            formatter.Write(request, 5000);
            request.putInt(0, request.position() - 4);
            client.getOutputStream().write(request.array(), 0, request.position());

            DataInputStream input = new DataInputStream(client.getInputStream());
            ByteBuffer reply = ByteBuffer.wrap(input.readNBytes(Integer.reverseBytes(input.readInt()))).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(0, reply.get());
            assertEquals(1, reply.getInt());
            ByteBuffer identify = ByteBuffer.wrap((byte[]) ((Object[]) formatter.Read(reply))[1]).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(2048, identify.getInt(60 * 2));
            byte[] model = new byte[40];
            for (int i = 0; i < model.length; ++i)
                model[i] = identify.get(54 + (i ^ 1));
            assertTrue(new String(model, StandardCharsets.US_ASCII).startsWith("Image"));
        }
        finally
        {
            UnitCore.Instance().Stop();
            System.clearProperty("ds.sata.port0");
            System.clearProperty("ds.sysfs");
        }
    }
}
