/*
 * Runs each selected check in order as a suspend function of a coroutine scope, and returns each
 * check type's outcome along with the shared log container. Flags on the context mark the run as
 * active, and let a stop request either skip the remaining checks or override the outcome of the
 * current one. Each check writes to its own log row, and the helper, dialog and answer state is
 * cleared after it.
 */
package ralmeLor.progress

import Common.TalvodorLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

import ralmeLor.GetString
import ralmeLor.clientDataModels.RalmeLorResult
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType

class RunSelectedChecks(
    private val context: RalmeLorContext,
    private val ralmeLorInteractor: RalmeLorContext
) : suspend (CoroutineScope) -> RalmeLorResult {

    override suspend fun invoke(scope: CoroutineScope): RalmeLorResult {
        context.__IsRunning.set(true)
        context.__IsDiagnoseStopped.set(false)
        val completedCheckTypes = mutableSetOf<CheckType>()
        try {
            val checkResults = context.settings.selectedChecks.mapIndexed { i, checkType ->
                when {
                    // Once a diagnose stop is set, every later check is recorded as Stopped
                    // without running and is not added to completedCheckTypes.
                    context.__IsDiagnoseStopped.get() -> Pair(checkType, CheckResult.Stopped)
                    else -> {
                        context.__IsCurrentCheckStopped.set(false)
                        context.__IsCurrentCheckTimeOver.set(false)
                        context.SetTitle(i)
                        val dedicatedLogContainer = context.AddLogRowWithSubItems(checkType.userStringKey)
                        val checkResult = try {
                            val checkInteractor = CheckInteractor(dedicatedLogContainer, ralmeLorInteractor)
                            val result = CheckType.RunCheck(checkType, checkInteractor)
                            context.octopus?.Clear()
                            context.CloseDialog()
                            context.__DialogAnswer.clear()
                            result
                        } catch (ex: Throwable) {
                            // If the scope is cancelled, this throws to the outer catch, which
                            // marks every selected check as Error.
                            scope.ensureActive()
                            TalvodorLogger.Write(ex)
                            context.LogError("InternalError", ex.message ?: "")
                            CheckResult.Error
                        }
                        val finalCheckResult =
                            if (context.__IsCurrentCheckStopped.get()) {
                                CheckResult.Stopped
                            } else {
                                checkResult
                            }
                        dedicatedLogContainer.subLogContainer.Complete(finalCheckResult)
                        // pause between checks
                        delay(2000)
                        completedCheckTypes.add(checkType)
                        Pair(checkType, finalCheckResult)
                    }
                }
            }.toMap()
            // The summary row is written only when every selected check ran. Duplicate check types
            // make the set smaller than the list, so the row is then skipped.
            if (completedCheckTypes.size == context.settings.selectedChecks.size)
                if (checkResults.containsValue(CheckResult.Stopped))
                    context.logContainer.AddRow(LogRow(GetString("AllChecksFinished"), LogType.Info))
                else
                    context.logContainer.AddRow(LogRow(GetString("AllChecksCompleted"), LogType.Info))
            return RalmeLorResult(checkResults, context.logContainer)
        } catch (ex: Throwable) {
            TalvodorLogger.Write(ex)
            return RalmeLorResult(context.settings.selectedChecks.associateWith { CheckResult.Error }, context.logContainer)
        } finally {
            // Runs on every exit path, including cancellation.
            context.__IsRunning.set(false)
        }
    }
}
