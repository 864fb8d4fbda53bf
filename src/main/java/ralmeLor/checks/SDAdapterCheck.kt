/*
 * Shows an info dialog to insert the card, then asks whether the adapter is correct; a stop by
 * then gives Stopped, Yes Success, anything else Error.
 */
package ralmeLor.checks

import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

suspend fun SDAdapterCheck(interactor: ICheckInteractor): CheckResult {
    interactor.ShowDialog(DialogType.Info, GetString("MicroSDAdapterInsertCard")).WaitAnswer()
    val answer = interactor.ShowDialog(DialogType.Question, GetString("MicroSDAdapterIsCorrect")).WaitAnswer()

    if (interactor.IsStopped)
        return CheckResult.Stopped

    return if (answer.clickedButton == DialogButton.Yes) CheckResult.Success else CheckResult.Error
}
