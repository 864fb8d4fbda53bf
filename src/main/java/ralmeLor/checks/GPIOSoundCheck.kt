/*
 * Checks the beeper by playing two byte patterns through GPIOMediator, a short beep and then a
 * dual beep, and asking the user after each whether it sounded right. A non-Success result from
 * the short beep is returned at once, so the dual beep is tried only after the short one passes.
 */
package ralmeLor.checks

import DalmeTix.GPIO.GPIOMediator
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType

private val SOUND_SHORT_BEEP = byteArrayOf(0x81.toByte(), 0x1E)
private val SOUND_DUAL_BEEP = byteArrayOf(0x81.toByte(), 0xF, 0x81.toByte(), 0x0)

/**
 * runBlocking holds the calling thread until both beep checks finish, which lets this
 * non-suspending function call the suspending helper.
 */
fun GPIOSoundCheck(interactor: ICheckInteractor): CheckResult = runBlocking {
    interactor.LogInfo("BeeperWorkIsCorrect")

    var result = CheckBeep(SOUND_SHORT_BEEP, GetString("BeeperMakeShortBeep", 3), interactor)
    if (result != CheckResult.Success)
        return@runBlocking result

    result = CheckBeep(SOUND_DUAL_BEEP, GetString("BeeperMakeDualBeep", 3), interactor)
    if (result != CheckResult.Success)
        return@runBlocking result

    return@runBlocking CheckResult.Success
}

private suspend fun CheckBeep(sound: ByteArray, dialogTitile: String, interactor: ICheckInteractor): CheckResult {
    // Beep three times, then ask the user; "Repeat" starts over
    while (true) {
        for (i in 0..2)  {
            GPIOMediator.Instance().Beep(sound)
            // Each beep is followed by a 500 ms pause, so one round of three takes about 1.5
            // seconds before the dialog appears.
            delay(500)
        }

        val dialog = interactor.ShowDialog(DialogType.QuestionWithRepeat, dialogTitile)
        val result = dialog.WaitAnswer()
        when (result.clickedButton) {
            DialogButton.Yes -> return CheckResult.Success
            DialogButton.No -> {
                interactor.AddLogRow(LogRow("Something is wrong with beeper", LogType.Error))
                return CheckResult.Error
            }
            DialogButton.Repeat -> continue
            DialogButton.StopCheck -> return CheckResult.Stopped
            else -> {
                // Any button besides these four throws NotImplementedError instead of returning a
                // result.
                throw NotImplementedError("DialogButton result ${result.clickedButton}")
            }
        }
    }
}
