/*
 * Checks the fan port's overcurrent protection on an OctoBoard: load C must leave it inactive,
 * load SC must trigger it, and after a state clear load C must leave it inactive again. Each step
 * runs the load command twice, once to log the state and once, after a pause, to compare it with
 * the expectation. All three comparisons must match for the check to return Success.
 */
package ralmeLor.checks

import Common.Helper
import ralmeLor.GetString
import ralmeLor.octopus.OctoBoard
import ralmeLor.octopus.OctoCommand
import ralmeLor.octopus.OctoCurrent
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor

internal class OctopusFanCheck(
    val __Interactor: ICheckInteractor,
    val __Octopus: OctoBoard,
) {

    fun PerformCheck(): CheckResult {
        fun sleepAndLog(ms: Int) {
            Helper.ThreadSleep(ms)
            __Interactor.LogInfo("FanPortLoadCheckSleep", ms)
        }

        var result = true
        __Octopus.Clear()

        loadAndLog(OctoCurrent.C)
        sleepAndLog(1_000)
        // The check call sits to the left of &&, so every step still runs and logs even after an
        // earlier failure.
        result = loadAndCheckExpected(OctoCurrent.C, false)

        loadAndLog(OctoCurrent.SC)
        sleepAndLog(1_000)
        result = loadAndCheckExpected(OctoCurrent.SC, true) && result

        clear()

        sleepAndLog(1_000)
        loadAndLog(OctoCurrent.C)
        sleepAndLog(3_000)
        result = loadAndCheckExpected(OctoCurrent.C, false) && result

        clear()

        return if (result) CheckResult.Success else CheckResult.Error
    }

    private fun toCmd(load: OctoCurrent) = when (load) {
        // Only B, C and SC map to fan current commands; any other value throws
        // IllegalArgumentException.
        OctoCurrent.B, OctoCurrent.C, OctoCurrent.SC -> OctoCommand.Current(load).Fan()
        else -> throw IllegalArgumentException(load.toString())
    }

    private fun loadAndLog(load: OctoCurrent) {
        val result = __Octopus.Exec(toCmd(load))
        val actual = GetString(if (result.reply.IsFanOvercurrentProtection) "Active" else "Inactive")
        __Interactor.LogInfo("FanPortLoadCheck", load, actual)
    }

    private fun clear() {
        __Octopus.Exec(OctoCommand.clearState)
        __Interactor.LogInfo("OctopusClearState")
    }

    private fun loadAndCheckExpected(load: OctoCurrent, isOvercurrentExpected: Boolean): Boolean {
        val result = __Octopus.Exec(toCmd(load))
        // True when the reported protection state equals the expected one; the step is logged as
        // info on a match and as an error otherwise.
        val match = result.reply.IsFanOvercurrentProtection == isOvercurrentExpected
        val actualStr = GetString(if (result.reply.IsFanOvercurrentProtection) "Active" else "Inactive")
        val expectedStr = GetString(if (isOvercurrentExpected) "Active" else "Inactive")
        if (match) {
            __Interactor.LogInfo("FanPortLoadCheckExpected", load, actualStr, expectedStr, GetString("FanPortLoadCheckStepOk"))
        } else {
            __Interactor.LogError("FanPortLoadCheckExpected", load, actualStr, expectedStr, GetString("FanPortLoadCheckStepFailed"))
        }
        return match
    }

}
