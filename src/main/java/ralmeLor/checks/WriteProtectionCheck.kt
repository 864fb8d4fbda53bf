package ralmeLor.checks

import kotlinx.coroutines.delay
import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

private suspend fun CheckWriteProtectionLed(Interactor: ICheckInteractor): CheckResult
{
    val Answer = Interactor.ShowDialog(DialogType.Question, GetString("CheckWriteProtectionLed")).WaitAnswer()

    if (Answer.clickedButton != DialogButton.Yes) return CheckResult.Error

    if (Interactor.IsStopped) return CheckResult.Stopped

    return CheckResult.Success
}

private suspend fun TurnWriteProtection(Interactor: ICheckInteractor, Value: Boolean): CheckResult
{
    val DialogAnswer = Interactor.ShowDialog(DialogType.Info, GetString(if (Value) "TurnWriteProtectionOn" else "TurnWriteProtectionOff")).answer

    // Poll until the switch reaches the requested state; closing the dialog first counts as a failure
    while (Interactor.GPIOMediator.IsWriteProtectionEnabled != Value)
    {
        if (Interactor.IsStopped) return CheckResult.Stopped

        if (DialogAnswer.isCompleted) return CheckResult.Error

        delay(100)
    }

    runCatching { DialogAnswer.cancel() }

    return CheckResult.Success
}

suspend fun WriteProtectionCheck(Interactor: ICheckInteractor): CheckResult
{
    if (Interactor.GPIOMediator.IsWriteProtectionEnabled)
    {
        val Result = CheckWriteProtectionLed(Interactor)
        if (Result != CheckResult.Success) return Result

        return TurnWriteProtection(Interactor, false)
    }
    else
    {
        val Result = TurnWriteProtection(Interactor, true)
        if (Result != CheckResult.Success) return Result

        return CheckWriteProtectionLed(Interactor)
    }
}
