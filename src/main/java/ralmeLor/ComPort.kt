/*
 * Opens and configures a serial device through PureJavaComm, then exposes its streams, its baud
 * rate and registration of event listeners. All setup runs in the init block, so a constructed
 * instance always holds an open port. If any setup step throws, the error is logged, any port
 * already opened is closed and the exception is rethrown, so no object is created. The constructor
 * is private, so only the two nested subclasses can create instances, and both use the same device
 * path.
 */
package ralmeLor

import Common.TalvodorLogger
import java.io.InputStream
import java.io.OutputStream
import purejavacomm.CommPortIdentifier
import purejavacomm.SerialPort
import purejavacomm.SerialPortEventListener

abstract class ComPort private constructor(filename: String,
                                           speed: Int = 115200,
                                           dataBit: Int = 8,
                                           stopBit: Int = 1,
                                           parity: Int = SerialPort.PARITY_NONE,
                                           flowControl: Int = SerialPort.FLOWCONTROL_NONE) : AutoCloseable
{
    // Fixed at 9600 baud, with the defaults for the rest: 8 data bits, 1 stop bit, no parity and
    // no flow control.
    class OctopusPort : ComPort("/dev/ttyUSB0", 9600)
    class ExternalPort( speed: Int = 115200) : ComPort("/dev/ttyUSB0", speed)
    public val Lock = Any()
    private val __Port: SerialPort
    val InputStream: InputStream
    val OutputSteam: OutputStream
    public val BaudRate: Int

    init {
        // Kept outside the try so a partly configured port can still be closed on failure
        var port: SerialPort? = null
        __Port = try {
            // When the ds.serialPort system property is set, it replaces filename for the lookup,
            // but filename is still passed to open.
            val portId = CommPortIdentifier.getPortIdentifier(System.getProperty("ds.serialPort", filename))
            port = portId.open(filename, 0) as SerialPort
            port.setSerialPortParams(speed, dataBit, stopBit, parity)
            // A read blocks for at most 1000 ms before it returns.
            port.enableReceiveTimeout(1000)
            port.flowControlMode = flowControl
            // Without this, a registered listener would not receive data-available events.
            port.notifyOnDataAvailable(true)
            port
        }
        catch (ex: Throwable) {
            TalvodorLogger.Write(ex)
            port?.close()
            throw(ex)
        }

        InputStream = __Port.inputStream
        OutputSteam = __Port.outputStream
        // Read back from the port rather than copied from speed.
        BaudRate = __Port.baudRate
    }

    // Any failure is logged and not rethrown, so the caller cannot tell whether the listener was
    // added.
    fun AddEventListener(listener: SerialPortEventListener) {
        try {
            __Port.addEventListener(listener)
        }
        catch (ex: Exception) {
            TalvodorLogger.Write(ex)
        }
    }

    fun RemoveEventListener() {
        try {
            __Port.removeEventListener()
        }
        catch (ex: Exception) {
            TalvodorLogger.Write(ex)
        }
    }

    override fun close() {
        try {
            __Port.close()
        }
        catch (ex: Exception) {
            TalvodorLogger.Write(ex)
        }
    }
}
