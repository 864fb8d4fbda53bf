/*
 * Runs the processor stress check: it starts mprime, shows the stress-test dialog and polls the
 * processor temperature each second until the set minutes pass, the check stops, the dialog is
 * answered or the temperature limit is reached. It then stops mprime and logs each result line, as
 * Info when it reports zero errors, else as Error. Only a full-length run with at least one result
 * line, all error-free, passes; finally kills mprime on each exit once it started.
 */
package ralmeLor.checks

import Common.TalvodorLogger
import com.google.common.base.Stopwatch
import common.ElapsedMS
import kotlinx.coroutines.delay
import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.CheckResult
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType

private const val MPRIME_NO_ERRORS = "- 0 errors"

suspend fun StressTest(interactor: CheckInteractor): CheckResult {
    val mprimeOutput = try {
        MPrimeHelper.RunMPrime()
    } catch (ex: Exception) {
        TalvodorLogger.Write(ex)
        interactor.AddErrorRow(ex.message ?: ex.toString())
        return CheckResult.Error
    }

    try {
        val answer = interactor.ShowDialog(DialogType.CpuStressTest).answer
        val criticalTemperature = interactor.settings.CriticalProcessorTemperature
        // Minutes to milliseconds: 10 minutes gives 600_000.
        val durationMs = interactor.settings.StressTestDuration * 60_000L
        val stopwatch = Stopwatch.createStarted()

        // mprime loads the processor for the test duration (minutes) unless it overheats, the dialog closes or the check stops
        while (stopwatch.ElapsedMS() < durationMs) {
            if (interactor.IsStopped || answer.isCompleted)
                break

            val temperature = MPrimeHelper.GetProcessorStressParams().Temperature
            // A limit of zero or less turns the overheat check off.
            if (criticalTemperature > 0 && temperature >= criticalTemperature) {
                interactor.LogError("ProcessorOverheated", temperature, criticalTemperature)
                break
            }
            delay(1000)
        }

        MPrimeHelper.StopMPrime()
        val results = MPrimeHelper.GetMPrimeResults(mprimeOutput)
        for (result in results) {
            interactor.AddLogRow(LogRow(result, if (result.contains(MPRIME_NO_ERRORS)) LogType.Info else LogType.Error))
        }

        if (interactor.IsStopped)
            return CheckResult.Stopped
        // An answered dialog or time left after the loop means it ended early, as on overheat, so
        // the run fails.
        if (answer.isCompleted || stopwatch.ElapsedMS() < durationMs)
            return CheckResult.Error

        interactor.SetCheckTimeOver(true)
        answer.await()
        if (interactor.IsStopped)
            return CheckResult.Stopped

        if (results.isEmpty())
            interactor.LogError("StressTestNoResult")
        return if (results.isNotEmpty() && results.all { it.contains(MPRIME_NO_ERRORS) }) CheckResult.Success else CheckResult.Error
    } finally {
        MPrimeHelper.KillMPrime()
    }
}
