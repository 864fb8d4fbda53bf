/*
 * Checks a serial port by looping its RX line back to TX, unless an octopus board is present, in
 * which case it passes at once. ComPortChecker opens the port through OpenComPort, sends a probe
 * that must not echo, and has the operator short RX and TX. It then repeats CheckRxTx and operator
 * dialogs until no retry is requested. An error recorded earlier, or a stop, outranks a later
 * successful echo.
 */
package ralmeLor.checks

import Common.TalvodorLogger
import Common.Helper
import com.google.common.base.Stopwatch
import kotlinx.coroutines.delay
import ralmeLor.ComPort
import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

private const val DEFAULT_SPEED: Int = 115200
private const val MINIMAL_SPEED: Int = 9600

private const val FIRST_STRING_TEST: String = "Nexal"
private const val SECOND_STRING_TEST: String =
    "Nexal1234567890DSFAutoChecker1234567890Nexal1234567890DSFAutoChecker1234567890Nexal1234567890DSFAutoChecker1234567890"

suspend fun ComPortChecker(interactor: ICheckInteractor): CheckResult {
    // The check is skipped when an octopus board is present
    if (interactor.octopus != null) {
        interactor.LogInfo("SerialPortCheckSkip")
        return CheckResult.Success
    }

    var result: CheckResult? = null
    var ok = false
    var retry = false
    // The second value is CheckResult.Error when the port fell back to MINIMAL_SPEED, otherwise
    // null. `use` closes the port however the block ends.
    OpenComPort(interactor).let { (port, portCheckResult) ->
        result = portCheckResult

        port.use {
            interactor.LogInfo("StartingSerialPortCheck")

            // Send a probe and check that nothing comes back before RX and TX are shorted
            it.OutputSteam.write(FIRST_STRING_TEST.toByteArray(), 0, FIRST_STRING_TEST.length)
            // Gives any echo time to arrive. Bytes waiting while the pins are still open mean
            // something outside the port answered.
            delay(500)

            if (it.InputStream.available() != 0) {
                interactor.LogError("ReceivedSomethingNotClosedRXTX")

                result = CheckResult.Error
            }

            // The prompt to short the pins is skipped when an error is already recorded, but the
            // echo loop below still runs.
            if (result == null) {
                interactor.ShowDialog(DialogType.Info, GetString("ShortPinsRXTX")).WaitAnswer()
            }

            do {
                if (interactor.IsStopped) {
                    result = CheckResult.Stopped

                    break
                }

                // Reset on every pass, so the loop repeats only when a dialog answer sets it
                // again.
                retry = false
                ok = CheckRxTx(interactor, it.OutputSteam, it.InputStream)

                if (!ok) {
                    if (interactor.IsStopped) {
                        result = CheckResult.Stopped

                        break
                    }

                    // Ask whether RX and TX are shorted and the check should be restarted
                    val answer = interactor
                        .ShowDialog(DialogType.Question, GetString("EnsureYouClosedRXTXRestart"))
                        .WaitAnswer()
                    if (answer.clickedButton == DialogButton.Yes) {
                        retry = true
                    }
                } else {
                    if (interactor.IsStopped) {
                        result = CheckResult.Stopped

                        break
                    }

                    // Ask if Serial Port LED is glowing.
                    val answer = interactor
                        .ShowDialog(DialogType.QuestionWithRepeat, GetString("SerialPortLedGlowing"))
                        .WaitAnswer()
                    when (answer.clickedButton) {
                        DialogButton.Yes -> {}
                        DialogButton.No -> {
                            interactor.AddLogRow(
                                LogRow("Something is wrong with the serial port led", LogType.Error)
                            )
                            // With retry still false the loop ends, and the result falls through
                            // to Error.
                            ok = false
                        }
                        DialogButton.Repeat -> retry = true
                        DialogButton.StopCheck -> {
                            result = CheckResult.Stopped
                            // Leaves the do-while, not just the `when`, with the result set to
                            // Stopped.
                            break
                        }
                        else -> {
                            throw NotImplementedError("DialogButton result ${answer.clickedButton}")
                        }
                    }
                }
            } while (retry)
        }
    }

    // An earlier result wins. For example, after a baud fallback the check returns Error even when
    // the echo and LED both passed; only when nothing was recorded does `ok` decide.
    return result ?: if (ok) CheckResult.Success else CheckResult.Error
}

private fun OpenComPort(interactor: ICheckInteractor): Pair<ComPort, CheckResult?> {
    // Held outside the try so the catch can close a port that opened before the failure; it stays
    // null if ExternalPort() itself threw.
    var port: ComPort? = null
    return try {
        ComPort.ExternalPort().let {
            port = it
            // Fall back to the minimal speed when the default one isn't set
            if (it.BaudRate != DEFAULT_SPEED) {
                interactor.LogError("BaudRateError", DEFAULT_SPEED)

                it.close()

                // The first port is closed before a second one is opened at the lower speed.
                ComPort.ExternalPort(MINIMAL_SPEED) to CheckResult.Error
            } else {
                it to null
            }
        }
    } catch (e: Exception) {
        TalvodorLogger.Write(e)

        interactor.LogError("BaudRateError", DEFAULT_SPEED)

        port?.close()

        // An exception thrown by this second open is not caught here and reaches the caller.
        ComPort.ExternalPort(MINIMAL_SPEED) to CheckResult.Error
    }
}

private fun CheckRxTx(
    interactor: ICheckInteractor,
    serialOutputStream: OutputStream,
    serialInputStream: InputStream
): Boolean {
    interactor.LogInfo("SendingReceivingBytes")

    val sw = Stopwatch.createStarted()
    // Twenty copies of the 117-character pattern give 2340 ASCII bytes, so the string length
    // equals the byte count written.
    val stringForTest: String = buildString {
        for (i in 0 until 20) {
            append(SECOND_STRING_TEST)
        }
    }

    // Send-and-compare rounds repeat until 7000 ms have passed. The time is checked only before a
    // round, so the first round always runs and the last may end after the limit.
    while (true) {
        if (sw.elapsed(TimeUnit.MILLISECONDS) < 7000) {
            serialOutputStream.write(stringForTest.toByteArray(), 0, stringForTest.length)

            Helper.ThreadSleep(300)

            // Read until all bytes are back or the port's receive timeout passes without any
            val received = ByteArray(stringForTest.length)
            var count = 0
            while (count < received.size) {
                val read = serialInputStream.read(received, count, received.size - count)
                // A read of zero or -1 ends the round early. The short `count` then makes the
                // comparison fail.
                if (read <= 0) break
                count += read
            }

            // Any missing, extra or changed byte in any round fails the whole check at once.
            if (String(received, 0, count) != stringForTest) {
                // Received different bytes
                interactor.AddLogRow(
                    LogRow("Received different bytes from serial port with closed RX+TX", LogType.Warning)
                )
                return false
            }
        } else {
            break
        }
    }

    return true
}
