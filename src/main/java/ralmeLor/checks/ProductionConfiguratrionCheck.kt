/*
 * Asks the operator to set the production configuration and waits; a stop outranks the answer, Yes
 * gives Success and any other button Error.
 */
package ralmeLor.checks

import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

suspend fun ProductionConfiguratrionCheck(interactor: ICheckInteractor): CheckResult {
    val answer = interactor.ShowDialog(DialogType.DoneFail, GetString("SetProductionConfiguration")).WaitAnswer()

    if (interactor.IsStopped)
        return CheckResult.Stopped

    return if (answer.clickedButton == DialogButton.Yes) CheckResult.Success else CheckResult.Error
}
