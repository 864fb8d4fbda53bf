/*
 * Decides whether the fan port works: with an octopus available, the check goes to
 * OctopusFanCheck; otherwise an info dialog is shown, then a question dialog whose answer sets the
 * result.
 */
package ralmeLor.checks

import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

suspend fun FanPortCheck(interactor: ICheckInteractor): CheckResult {
    val octopus = interactor.octopus
    if(octopus != null)
        return OctopusFanCheck(interactor, octopus).PerformCheck()

    return LegacyFanPortCheck(interactor)
}

suspend fun LegacyFanPortCheck(interactor: ICheckInteractor): CheckResult {
    interactor.LogInfo("FanPortIsCorrect")
    val dialog = interactor.ShowDialog(DialogType.Info, GetString("FanPortStandartMode"))
    dialog.WaitAnswer()

    interactor.LogInfo("FanPortStandartMode")
    val confirmation = interactor.ShowDialog(DialogType.Question, GetString("FanPortIsCorrect"))
    val answer = confirmation.WaitAnswer()

    // Checked only after both dialogs return, so a stop during either wait gives Stopped whatever
    // button was clicked.
    if (interactor.IsStopped)
        return CheckResult.Stopped

    // Any answer other than No, not only Yes, counts as Success.
    return if (answer.clickedButton != DialogButton.No)
        CheckResult.Success
    else
        CheckResult.Error
}
