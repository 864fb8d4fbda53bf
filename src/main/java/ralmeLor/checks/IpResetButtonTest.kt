/*
 * Tests the IP reset button through GPIO state and user dialogs. If the button already reads as
 * pressed, a question dialog asks the user to confirm; otherwise an info dialog asks for a press
 * and the button is polled until pressed, stopped, or the dialog is answered.
 */
package ralmeLor.checks

import DalmeTix.GPIO.GPIOMediator
import kotlinx.coroutines.delay
import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

suspend fun IpResetButtonTest(interactor: ICheckInteractor): CheckResult {

    val gpioMediator = GPIOMediator.Instance()
    val unitState = gpioMediator.UnitState()
    if (unitState.GetIpResetButtonState()) {
        val dialog = interactor.ShowDialog(DialogType.Question, GetString("IpResetButton.AlreadyClicked"))
        val answer = dialog.WaitAnswer()
        // Stop is checked after the wait, so a stop during the dialog wins over any answer.
        if (interactor.IsStopped)
            return CheckResult.Stopped
        // Any answer other than No counts as success.
        return if (answer.clickedButton == DialogButton.No)
            CheckResult.Error
        else
            CheckResult.Success
    }

    return IpResetButtonPress(interactor)
}

private suspend fun IpResetButtonPress(interactor: ICheckInteractor): CheckResult {
    val dialog = interactor.ShowDialog(DialogType.Info, GetString("IpResetButton.PleaseClick"))
    val job = dialog.answer

    while (true) {

        val gpioState = interactor.GPIOMediator.GetMainGpioState()
        val isPushed = gpioState.GetIpResetButtonState()
        if (isPushed)
            break

        if (interactor.IsStopped)
            return CheckResult.Stopped

        // A finished answer means the dialog closed before a press was seen.
        if (job.isCompleted)
            return CheckResult.Error

        delay(100)
    }

    // runCatching keeps an exception from cancel from losing the detected press.
    runCatching { job.cancel() }
    return CheckResult.Success
}
