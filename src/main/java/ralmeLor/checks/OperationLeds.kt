/*
 * Runs an operator check of the operation LEDs: it switches the LED task off, lights the LED on
 * every port, logs the step, shows a dialog and waits for its answer, then maps that answer to a
 * check result. The finally block switches the LED task back on for every exit path, including
 * exceptions.
 */
package ralmeLor.checks

import ralmeLor.common.IGpio
import ralmeLor.common.NameId
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.ClientDialog
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

private fun setAllLEDs(isTurnedOn: Boolean, gpio: IGpio) {
    for (port in NameId.PortId.getPorts()) {
        gpio.SetLedState(port, isTurnedOn)
    }
}

private fun showOperationLEDsDialog(interactor: ICheckInteractor): ClientDialog =
    interactor.ShowDialog(DialogType.OperationLEDs)

suspend fun OperationLEDsCheck(interactor: ICheckInteractor): CheckResult {
    try {
        interactor.GPIOMediator.SwitchLedTask(false)

        setAllLEDs(true, interactor.GPIOMediator)

        interactor.LogInfo("CheckingOperationLEDs")

        val dialog = showOperationLEDsDialog(interactor)

        val answer = dialog.WaitAnswer()

        // A stop request takes priority over the answer and leaves the LEDs lit; otherwise all
        // LEDs are turned off and only a Yes click counts as Success.
        return when {
            interactor.IsStopped -> CheckResult.Stopped

            else -> {
                setAllLEDs(false, interactor.GPIOMediator)
                if (answer.clickedButton == DialogButton.Yes)
                    CheckResult.Success
                else
                    CheckResult.Error
            }
        }
    } finally {
        interactor.GPIOMediator.SwitchLedTask(true)
    }
}
