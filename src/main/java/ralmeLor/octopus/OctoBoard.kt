package ralmeLor.octopus

import Common.Helper
import com.google.common.base.Stopwatch
import common.ElapsedMS
import coroutines.IOContext
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ralmeLor.ComPort

/**
 * Wraps one port for single-byte command/reply exchanges. Build it only through Create, which
 * probes the board first.
 */
class OctoBoard private constructor (
        private val port: ComPort,
        private val timeoutSeconds: Int) : AutoCloseable {
    private val input: InputStream get() = port.InputStream
    private val output: OutputStream get() = port.OutputSteam
    private val buffer = ByteArray(1)

    companion object {
        /**
         * Creates octopus command wrapper.
         *
         * @param commandTimeout Command timeout in seconds.
         */
        fun Create(commandTimeout: Int) : OctoBoard {
            val port = ComPort.OctopusPort()
            val board = OctoBoard(
                    port,
                    commandTimeout)
            // If the probe throws, the port is closed before rethrowing, so a failed Create never
            // leaves the port open.
            val attached = try {
                TestOctopusAttached(board)
            } catch (e: Throwable) {
                port.close()
                throw e
            }
            if (!attached) {
                port.close()
                throw IOException("Invalid octopus test command reply.")
            }
            return board
        }

        /**
         * The maximum wait timeout in milliseconds to get a single reply byte from octopus board.
         */
        private const val REPLY_TIMEOUT = 500

        /**
         * Checks whether the octopus board is connected or not.
         */
        private fun TestOctopusAttached(board: OctoBoard): Boolean {
            board.Clear()

            // The probe goes through InternalExecWithPortTimeout, so Validate is skipped. Only a
            // raw reply of 0x00 is accepted.
            val testHack = OctoCommand.FromBits(0x80.toByte())
            val reply = board.InternalExecWithPortTimeout(testHack)
            if (reply.replyByte != 0x00.toByte()) {
                return false
            }
            if (!board.Exec(OctoCommand.allPorts).isOk) {
                return false
            }

            // Clear again so the board starts with no retained state once it is handed out.
            board.Clear()
            return true
        }
    }

    override fun close() = port.close()

    private fun InternalExecWithPortTimeout(command: OctoCommand): OctoResult {
        // Execute the octopus command, get the reply with waiting for on port timeout.

        synchronized(port.Lock) {
            output.write(byteArrayOf(command.bits))

            // Waits up to REPLY_TIMEOUT ms, polling every 1 ms, for the single reply byte.
            val timeoutTimer = Stopwatch.createStarted()
            while (input.available() <= 0) {
                if (timeoutTimer.ElapsedMS() > REPLY_TIMEOUT) {
                    break
                } else {
                    Helper.ThreadSleep(1L)
                }
            }

            // Elapsed time is checked again here, so a byte that arrives after the 500 ms limit
            // still counts as Timeout.
            if (timeoutTimer.ElapsedMS() > REPLY_TIMEOUT) {
                return OctoResult(command.bits, OctoResultType.Timeout)
            }
            // More than one pending byte returns Overflow without reading any of them.
            if (input.available() > 1) {
                return OctoResult(command.bits, OctoResultType.Overflow)
            }

            // The shared one-byte buffer is only safe while port.Lock is held.
            input.read(buffer)
            return OctoResult(buffer[0], OctoResultType.Ok)
        }
    }

    fun<T> ExecWithWaitForTimeout(
            command: OctoCommand,
            check: suspend CoroutineScope .() -> T) : T? = runBlocking(IOContext) {
        /**
         * Execute the octopus command, get the reply with waiting for timeout.
         */
        Exec(command)

        try {
            // Long arithmetic keeps a large timeoutSeconds from overflowing Int. For example, 5 s
            // gives 5000 ms.
            withTimeout(timeoutSeconds * 1000L) { check() }
        } catch (e: TimeoutCancellationException) {
            return@runBlocking null
        }
    }

    fun Exec(command: OctoCommand) : OctoResult {
        // Execute the octopus command, get the reply.
        val result = InternalExecWithPortTimeout(command)
        // Invalid is only reported for a reply that arrived but failed Validate.
        if (result.isOk && !command.Validate(result.reply))
            return OctoResult(command.bits, OctoResultType.Invalid)
        return result
    }

    fun Clear() {
        // Clear the octopus retained state.
        if (!Exec(OctoCommand.clearState).isOk)
            throw IOException("Invalid octopus init command reply.")
    }

    fun HddAllPorts() {
        // Send the all-ports command to the octopus board.
        Exec(OctoCommand.allPorts)
    }

    /**
     * Unlike Clear, a failed reply is ignored here instead of throwing.
     */
    fun TryClear() {
        // Try clear the octopus hdd retained state.
        Exec(OctoCommand.clearState)
    }
}
