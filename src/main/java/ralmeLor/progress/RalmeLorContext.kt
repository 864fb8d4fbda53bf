/*
 * Holds the shared state of one run of checks: the log, the model, stop and time-over flags, a
 * progress title and at most one open dialog. Checks run on the coroutine that Start launches,
 * where they show dialogs and wait for answers. The client side polls GetProgressData and the log
 * rows, and it posts answers or stop requests. The two sides meet only through atomic fields and a
 * one-slot answer queue, and the waiting side polls every 100 ms.
 */
package ralmeLor.progress

import coroutines.IOContext
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import ralmeLor.GetString
import ralmeLor.clientDataModels.ProgressData
import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.clientDataModels.RalmeLorResult
import ralmeLor.common.IControllersContainer
import ralmeLor.common.IGpio
import ralmeLor.octopus.OctoBoard
import ralmeLor.progress.dialog.ClientDialog
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogData
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogContainer
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.SubLogData
import ralmeLor.settings.RalmeLorSettings

class RalmeLorContext (
    override val settings: RalmeLorSettings,
    override val GPIOMediator: IGpio,
    override val controllersContainer: IControllersContainer,
    override val octopus: OctoBoard?
): ICheckInteractor, IRalmeLorClient
{
    override val logContainer = LogContainer()
    override val SCAndElectricModel = SCAndElectricModel()

    // This is the dialog now shown, or null when none is shown; setting it to null also ends any
    // wait on it.
    private val __Dialog = AtomicReference<DialogData?>(null)
    // With capacity 1, offer drops a second answer while one is still pending instead of blocking
    // the caller.
    internal val __DialogAnswer = ArrayBlockingQueue<DialogAnswer>(1)
    internal val __IsDiagnoseStopped = AtomicBoolean(false)
    internal val __IsCurrentCheckStopped = AtomicBoolean(false)
    internal val __IsCurrentCheckTimeOver = AtomicBoolean(false)
    internal val __IsRunning = AtomicBoolean(false)
    private var __ProgressTitle = ""
    // A stop of the whole run and a stop of only the current check both read as stopped here.
    override val IsStopped: Boolean
        get()
        {
            return (__IsDiagnoseStopped.get() || __IsCurrentCheckStopped.get())
        }

    override val IsCheckTimeOver: Boolean
        get()
        {
            return __IsCurrentCheckTimeOver.get()
        }

    override fun SetCheckTimeOver(value: Boolean) = __IsCurrentCheckTimeOver.set(value)

    // The title uses a 1-based position, so index 0 of 3 selected checks reads as check 1 of 3; an
    // index outside selectedChecks throws.
    internal fun SetTitle(checkIndex: Int)
    {
        val currentCheck = settings.selectedChecks[checkIndex]
        __ProgressTitle =
                if (currentCheck == CheckType.StressTest)
                    GetString("StressTestRunning", checkIndex + 1, settings.selectedChecks.size)
                else GetString("CheckRunning",  GetString(currentCheck.userStringKey), checkIndex + 1,
                settings.selectedChecks.size)
    }

    override fun GetSCAndElecticData(): SCAndElectricModel
    {
        return SCAndElectricModel
    }

    override fun AddLogRow(logRow: LogRow)
    {
        logContainer.AddRow(logRow)
    }

    internal fun CloseDialog()
    {
        __Dialog.set(null)
    }
    // Clearing the queue keeps a leftover answer from being taken as the answer to the next
    // dialog.
    override fun CloseDialogAndClearAnswer()
    {
        CloseDialog()
        __DialogAnswer.clear()
    }

    private fun ShowDialog(dialogData: DialogData): ClientDialog
    {
        __Dialog.set(dialogData)
        return ClientDialog(
            __WaitAnswer =   suspend wait@{
                // Poll for an answer; a stop, or a dialog closed without an answer, answers with StopCheck
                while(__DialogAnswer.isEmpty())
                {
                    // A null dialog can also mean that SetDialogAnswer has just run, so the queue
                    // is polled before falling back to StopCheck.
                    if (IsStopped || __Dialog.get() == null)
                    {
                        __Dialog.set(null)
                        // An answer that is found is dropped if a stop is set, so a stop always
                        // wins over a late answer.
                        return@wait __DialogAnswer.poll()?.takeUnless { IsStopped } ?: DialogAnswer(DialogButton.StopCheck, Any())
                    }
                    delay(100)
                }
                __DialogAnswer.take()
            } ,
            __Close =  { CloseDialog() }
        )
    }

    override fun ShowDialog(dialogType: DialogType, message: String, specificData: Any): ClientDialog =
        ShowDialog(DialogData(dialogType, message, specificData))

    // The answer is queued before the dialog is cleared, so a waiter that sees the null dialog
    // still finds the answer.
    override fun SetDialogAnswer(answer: DialogAnswer)
    {
        __DialogAnswer.offer(answer)
        CloseDialog()
    }


    //IRalmeLorClient
    override fun GetProgressData(): ProgressData
    {
        // rowCount lets the client ask GetLogItems only for rows beyond those it already has.
        return ProgressData(logContainer.rowCount, __ProgressTitle, __IsRunning.get(), __Dialog.get())
    }

    override fun GetLogItems(startIndex: Int): List<LogRow>
    {
        return logContainer.GetRows(startIndex)
    }

    override fun GetSubLog(parentLogRow: LogRow, startIndex: Int): SubLogData
    {
        return logContainer.GetSubLog(parentLogRow, startIndex)
    }

    // This only sets a flag; checks learn of it through IsStopped.
    override fun StopRalmeLor()
    {
        __IsDiagnoseStopped.set(true)
    }
    override fun StopCurrentCheck()
    {
        __IsCurrentCheckStopped.set(true)
    }

    // GlobalScope ties the run to no caller's scope, so only the stop flags end it early.
    @DelicateCoroutinesApi
    fun Start(): Deferred<RalmeLorResult> {
        return GlobalScope.async(IOContext, block = RunSelectedChecks(this, this))
    }

}
