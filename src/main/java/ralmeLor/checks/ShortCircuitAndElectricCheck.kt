/*
 * Runs a short-circuit and supply-current check on six SATA ports and the IDE port, one port after
 * another, with power fault monitoring switched off for the whole run. For each port,
 * ShortCircuitAndMeasuredCheck first powers every port down. It then uses MakeSC and RemoveSC to
 * place and clear a short on the 5 V rail, and repeats this on 12 V only if 5 V passed. Next,
 * CheckMeasured waits on each rail for zero current, then a test load current inside preset
 * bounds, then zero current again. Shorts and test loads are applied by the octopus device when
 * the interactor has one; otherwise dialogs on the shared SCAndElectricModel wait to be resumed.
 * Skip flags on that model and the interactor's stop state are polled between steps, and each
 * skipped or failed port has its sub-log completed and its check row appended to a shared list.
 */
package ralmeLor.checks

import Common.Helper
import com.google.common.base.Stopwatch
import common.decimalDigits
import coroutines.IOContext
import gpio.measure.PortMeasureCurrent
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ralmeLor.PowerRail
import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.common.NameId
import ralmeLor.octopus.OctoCommand
import ralmeLor.octopus.OctoCurrent
import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType
import ralmeLor.progress.log.SubLogContainer
import ralmeLor.settings.CurrentMeasureSettings
import java.util.concurrent.TimeUnit

/**
 * Module-level, so it keeps rows from every run of the check; each failed, port-skipped or
 * check-skipped port appends its check row here.
 */
private val __SubLogWithError = mutableListOf<LogRow>()

/**
 * A new list is built on each call, and the same order is used for testing, powering off, and
 * scanning other ports for a fault.
 */
private fun GetPortsGroup(): List<NameId.PortId> = listOf(
    NameId.PortId.SATA1, NameId.PortId.SATA2, NameId.PortId.SATA3,
    NameId.PortId.SATA4, NameId.PortId.SATA5, NameId.PortId.SATA6,
    NameId.PortId.IDE
)

/**
 * Returns Stopped if a stop is seen after the short-circuit phase or after the error dialog. It
 * returns Error if any port failed or was skipped, or if the whole check was skipped, and Success
 * otherwise.
 */
suspend fun ShortCircuitAndMeasuredCheck(
    interactor: CheckInteractor
): CheckResult {
    // The test causes power faults on purpose, so monitoring is off here; the finally block turns
    // it back on for every exit, including Stopped returns and exceptions.
    interactor.GPIOMediator.SwitchPowerFaultMonitoring(false)
    try {
        val model = interactor.SCAndElectricModel
        // Captured and written by the local portSkipped and checkSkipped helpers, so any skip
        // makes the whole check Error.
        var result = CheckResult.Success

        // The port was skipped by the user while the whole check goes on
        fun portSkipped(
            subLog: SubLogContainer, port: NameId.PortId,
            checkLogRow: LogRow
        ): Boolean {
            // A port skip is counted only if the whole check is not also skipped, so that a full
            // skip is logged once, by checkSkipped, rather than as a port skip.
            if (IsSkippedPort(interactor) && !IsSkippedCheck(interactor)) {
                AddSkippedPortToLog(subLog, port, checkLogRow)
                result = CheckResult.Error
                return true
            }
            return false
        }

        // Also true when the interactor is stopped, since IsSkippedCheck includes IsStopped; the
        // loop then breaks, and Stopped is returned only after the error dialog is answered.
        fun checkSkipped(
            subLog: SubLogContainer, checkLogRow: LogRow
        ): Boolean {
            if (IsSkippedCheck(interactor)) {
                AddSkippedCheckToLog(interactor, subLog, checkLogRow)
                result = CheckResult.Error
                return true
            }
            return false
        }

        // continue moves on to the next port after a port skip; break leaves the loop for all
        // remaining ports after a check skip.
        loop@ for (port in GetPortsGroup()) {
            var portCheckResult = CheckResult.Success
            var currentMeasureResult = CheckResult.Success
            val currentLog = interactor.AddLogRowWithSubItems("PortCheckTitle", port.ToStringUI())
            val subLog = currentLog.subLogContainer
            interactor.ShowDialog(DialogType.ScAndElectric, specificData = currentLog)
            model.portName = port.ToStringUI()

            // The last row of the log container is kept as this port's check row; it is what gets
            // added to the error list when the port fails or is skipped.
            val checkLogRow = interactor.logContainer
                .GetRow(interactor.logContainer.rowCount - 1)

            // Resets the per-port skip flags and powers off all ports, so flags and power from the
            // previous port do not carry over.
            SetDefaultSettingOnPort(interactor, subLog, model, port)
            subLog.AddRow(LogRow("SHORT CIRCUIT TEST", LogType.Info))
            if (!CheckShortCircuit(interactor, subLog, port, PowerRail.V5, model)) {
                portCheckResult = CheckResult.Error
            }

            // Skips are checked right after the 5 V step, so a skip raised during it never reaches
            // the 12 V step.
            if (portSkipped(subLog, port, checkLogRow))
                continue@loop
            if (checkSkipped(subLog, checkLogRow))
                break@loop

            // The 12 V short test runs only when 5 V passed; with a 5 V failure the port goes
            // straight to current measurement.
            if (portCheckResult == CheckResult.Success &&
                !CheckShortCircuit(interactor, subLog, port, PowerRail.V12, model)
            ) {
                portCheckResult = CheckResult.Error
            }

            if (portCheckResult == CheckResult.Success) {
                subLog.AddRow(LogRow("SHORT CIRCUIT TEST PASSED", LogType.Info))
                // Waits until the model is resumed before current measurement starts; a failed
                // short test does not pause here.
                model.WaitForResume()
            } else {
                subLog.AddRow(LogRow("SHORT CIRCUIT TEST FAILED", LogType.Info))
            }

            if (portSkipped(subLog, port, checkLogRow))
                continue@loop

            if (checkSkipped(subLog, checkLogRow))
                break@loop

            // Only this stop check returns Stopped directly from the loop; later stops are seen by
            // IsSkippedCheck and take the break path.
            if (interactor.IsStopped)
                return CheckResult.Stopped

            // Current measure
            subLog.AddRow(LogRow("DISK CURRENT TEST", LogType.Info))

            // Unlike the short test, 12 V current is measured even when 5 V failed, unless a skip
            // intervenes.
            if (!CheckMeasured(interactor, subLog, port, PowerRail.V5, model))
                currentMeasureResult = CheckResult.Error
            if (portSkipped(subLog, port, checkLogRow))
                continue@loop
            if (checkSkipped(subLog, checkLogRow))
                break@loop
            if (!CheckMeasured(interactor, subLog, port, PowerRail.V12, model))
                currentMeasureResult = CheckResult.Error
            // No failure row is written for current; a failure shows only through the error
            // handling below.
            if (currentMeasureResult == CheckResult.Success)
                subLog.AddRow(LogRow("DISK CURRENT TEST PASSED", LogType.Info))

            if (portSkipped(subLog, port, checkLogRow))
                continue@loop

            if (checkSkipped(subLog, checkLogRow))
                break@loop

            // Example: 5 V and 12 V shorts pass but the 12 V current fails, so the sub-log is
            // completed, the row is recorded, result becomes Error, and the loop still powers the
            // port off and moves to the next port.
            if (portCheckResult == CheckResult.Error || currentMeasureResult == CheckResult.Error) {
                subLog.Complete()
                __SubLogWithError += checkLogRow
                result = CheckResult.Error
            }

            // Reached only when a port finishes without a skip; skipped ports are powered off by
            // the next port's reset or by the power-off after the loop.
            SetPower(port, false, interactor, subLog)
        }

        // Runs however the loop ended, so no port is left powered after a break or a final skip.
        RemovePowerFromPortLine(interactor, GetPortsGroup())

        // Both branches block on WaitAnswer before returning. With an octopus, a close-sub-log
        // dialog is shown. Without one, the code logs a row, sleeps 1.5 s and shows the sub-log
        // info for the interactor's CheckLogRow.
        if (result == CheckResult.Error) {
            if (interactor.octopus != null) { // Auto ConterfeitCheck by Octopus.
                val logDialog = interactor.ShowDialog(DialogType.CloseSubLog) // Press close button.
                logDialog.WaitAnswer()
            } else { //Manual ConterfeitCheck.
                interactor.AddLogRow(LogRow("Wait dialog with errors", LogType.Info))
                Helper.ThreadSleep(1500)
                val logDialog = interactor.ShowDialog(DialogType.SubLogInfo, specificData = interactor.CheckLogRow)
                logDialog.WaitAnswer()
            }
            if (interactor.IsStopped)
                return CheckResult.Stopped
        }
        return result
    } finally {
        interactor.GPIOMediator.SwitchPowerFaultMonitoring(true)
    }
}

/**
 * Requests the power state, then reads it back every 50 ms until it matches or about 3 s pass
 * (elapsed whole seconds below 3). A mismatch is reported only as an Error row, and only when
 * showPower is set.
 */
private fun SetPower(
    port: NameId.PortId, power: Boolean, interactor: ICheckInteractor,
    subLog: SubLogContainer,
) {
    val needLogPower = interactor.settings.showPower
    var currentPower: Boolean
    val powerStr = if (power) "power enabling" else "power disabling"
    if (needLogPower) {
        subLog.AddRow(LogRow("Try set power state to $powerStr", LogType.Info))
    }
    interactor.GPIOMediator.SetPower(port, power)
    val timeoutWatch = Stopwatch.createStarted()
    // elapsed in SECONDS is truncated, so the loop keeps polling until a full 3 s have passed,
    // about 60 reads at most.
    while (timeoutWatch.elapsed(TimeUnit.SECONDS) < 3) {
        Helper.ThreadSleep(50)
        currentPower = interactor.GPIOMediator.GetPower(port)
        if (currentPower == power) {
            break
        }
    }
    timeoutWatch.stop()
    if (needLogPower) {
        currentPower = interactor.GPIOMediator.GetPower(port)
        val currentPowerStr = if (currentPower) "power enable" else "power disable"
        val logType = if (currentPower == power) LogType.Info else LogType.Error
        subLog.AddRow(LogRow("Power state to $currentPowerStr", logType))
    }
}

/**
 * Completing the sub-log and recording the row marks the port as errored in the shared list.
 */
private fun AddSkippedPortToLog(
    subLog: SubLogContainer, port: NameId.PortId, checkLogRow: LogRow
) {
    subLog.AddRow(LogRow("Skip check on port $port", LogType.Error))
    subLog.Complete()
    __SubLogWithError += checkLogRow
}

/**
 * Writes to the interactor log as well as the port's sub-log, then records the row like a port
 * skip.
 */
private fun AddSkippedCheckToLog(
    interactor: ICheckInteractor,
    subLog: SubLogContainer, checkLogRow: LogRow
) {
    interactor.LogError("StopCheck", "Short circuit and electric check")
    subLog.AddRow(LogRow("Stop check short circuit and current measure", LogType.Error))
    subLog.Complete()
    __SubLogWithError += checkLogRow
}

/**
 * IsSkippedSC comes last because it writes a log row; with short-circuit ||, it runs and logs only
 * when none of the earlier conditions hold.
 */
private fun IsCheckStoppedOrSkipped(
    interactor: ICheckInteractor, subLog: SubLogContainer,
    port: NameId.PortId, rail: PowerRail
) =
    interactor.IsStopped || IsSkippedPort(interactor) ||
            IsSkippedCheck(interactor) || IsSkippedSC(interactor, subLog, port, rail)

/**
 * RemoveSC runs only after MakeSC succeeded; if MakeSC returns false, removal is not attempted and
 * false is returned.
 */
private fun CheckShortCircuit(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId, rail: PowerRail, model: SCAndElectricModel
): Boolean {
    if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail))
        return false
    if (MakeSC(interactor, subLog, port, rail, model)) {
        return RemoveSC(interactor, subLog, port, rail, model)
    }
    return false
}

/**
 * Powers the port through the mediator directly, without SetPower's readback wait or logging. Then
 * it runs zero, load, zero in that order, returning false at the first failure or skip.
 */
private fun CheckMeasured(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId, rail: PowerRail, model: SCAndElectricModel
): Boolean {
    interactor.GPIOMediator.SetPower(port, true)
    if (!WaitForZeroCurrent(interactor, subLog, port, rail))
        return false
    if (IsSkippedPort(interactor) || IsSkippedCheck(interactor))
        return false
    if (!EngageCurrentThenMeasure(interactor, subLog, port, rail, model))
        return false
    if (IsSkippedPort(interactor) || IsSkippedCheck(interactor))
        return false
    return DisengageCurrentThenMesasure(interactor, subLog, port, rail, model)

}

/**
 * Zero means an average between -5 and 5 mA inclusive. The caller's thread blocks on IOContext
 * until WaitMeasure returns, which happens only on success or a skip; after a skip, 0.0 mA is
 * logged.
 */
private fun WaitForZeroCurrent(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId, rail: PowerRail
): Boolean {
    subLog.AddRow(LogRow("Waiting for ${rail}V zero current", LogType.Info))
    val result = runBlocking(IOContext) {
        WaitMeasure(interactor, subLog, port, rail, -5, 5)
    }
    subLog.AddRow(
        LogRow("$rail" + "V rail zero current is " + result.second.decimalDigits(1) + " mA", LogType.Info)
    )
    return result.first
}

/**
 * Same as WaitForZeroCurrent, but uses the preset's minValue and maxValue as the bounds.
 */
private fun WaitForSpecifiedCurrent(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId, current: CurrentMeasureSettings,
    rail: PowerRail
): Boolean {
    subLog.AddRow(LogRow("Waiting for ${rail}V test load current to match the preset", LogType.Info))
    val result = runBlocking(IOContext) {
        WaitMeasure(interactor, subLog, port, rail, current.minValue, current.maxValue)
    }
    subLog.AddRow(
        LogRow("$rail" + "V rail test load current is " + result.second.decimalDigits(1) + " mA", LogType.Info)
    )
    return result.first
}

private fun DisengageCurrentThenMesasure(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId, rail: PowerRail,
    model: SCAndElectricModel
): Boolean {
    // The clearState command runs together with a zero-current wait. A null result is logged as an
    // octopus timeout and becomes (false, 0.0).
    val octopus = interactor.octopus
    var result: Pair<Boolean, Double>
    if (octopus != null) {
        subLog.AddRow(LogRow("Waiting for zero current on ${rail}V rail", LogType.Info))
        result = octopus.ExecWithWaitForTimeout(OctoCommand.clearState) {
            WaitMeasure(interactor, subLog, port, rail, -5, 5)
        } ?: run {
            subLog.AddRow(LogRow("Octopus timed out. Invalid non-zero current.", LogType.Error))
            Pair(false, 0.0)
        }
        subLog.AddRow(
            LogRow("$rail" + "V rail zero current is " + result.second.decimalDigits(1) + " mA", LogType.Info)
        )
        return result.first
    } else {  // MANUAL COUNTERFRIET
        // Manual path: the operator is asked to remove the load, and the zero-current wait starts
        // only after the model is resumed.
        model.ShowDialog("Disengage ${rail}V test load")
        model.WaitForResume()
        return WaitForZeroCurrent(interactor, subLog, port, rail)
    }
}

private fun EngageCurrentThenMeasure(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId, rail: PowerRail,
    model: SCAndElectricModel
): Boolean {
    val octopus = interactor.octopus
    if (octopus != null) {
        // Each rail has three octopus loads, A, B and C, each with its own bounds, tried in order.
        // Example on 5 V: A reaches its range, then B times out, so B's bounds are logged, false
        // is returned, and C is never tried.
        val currentList = GetOctopusCurrentList(interactor, rail)
        for (it in currentList) {
            val measure = it.first
            val current = it.second
            val powerWrapper = OctoCommand.Current(current).Port(port).Power(rail)
            var result: Pair<Boolean, Double>
            subLog.AddRow(
                LogRow(
                    "Waiting for ${rail}V rail octopus test load current [$current] to match the preset",
                    LogType.Info
                )
            )
            result = octopus.ExecWithWaitForTimeout(powerWrapper) {
                WaitMeasure(
                    interactor, subLog, port, rail, measure.minValue, measure.maxValue
                )
            } ?: run {
                subLog.AddRow(
                    LogRow(
                        ("Octopus timed out. Test load current [$current] is out of range (" +
                                "${measure.minValue}-${measure.maxValue}mA)."), LogType.Error
                    )
                )
                Pair(false, 0.0)
            }
            subLog.AddRow(
                LogRow(
                    "${rail}V rail octopus test load current [$current] is " +
                            result.second.decimalDigits(1) + " mA", LogType.Info
                )
            )
            if (!result.first) {
                return false
            }
        }
    } else {
        // Manual path uses the single MC5V or MC12V preset and waits after the model is resumed.
        val current = GetCurrent(interactor, rail)
        model.ShowDialog("Engage ${rail}V test load")
        model.WaitForResume()
        WaitForSpecifiedCurrent(interactor, subLog, port, current, rail)
    }
    return true
}


/**
 * Loops until a reading is in range or a skip or stop is seen. Each round averages a 1000-count
 * measurement; if it lies in [min, max], a 500-count measurement must also lie in range before
 * success. Example with bounds -5..5: the first average is 3.2, the second 6.1, so another round
 * starts.
 */
private suspend fun WaitMeasure(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId, rail: PowerRail, min: Int, max: Int
): Pair<Boolean, Double> {
    while (true) {
        if (IsSkippedPort(interactor) || IsSkippedCheck(interactor))
            return Pair(false, 0.0)

        // Every round logs its first average, so a long wait adds one row per round.
        val measure = getMeasures(interactor, port, 1000, 1000)
        var current = GetAverage(measure, rail)
        subLog.AddRow(
            LogRow("${rail}" + "V line current " + current.decimalDigits(1) + " mA", LogType.Info)
        )
        if (current in min.toDouble()..max.toDouble()) {
            val measure2 = getMeasures(interactor, port, 500, 500)
            current = GetAverage(measure2, rail)

            if (current in min.toDouble()..max.toDouble())
                return Pair(true, current)
        }
        continue
    }
}

/**
 * Pairs each rail's A, B and C bound settings with the matching octopus load, in the order
 * EngageCurrentThenMeasure tries them.
 */
private fun GetOctopusCurrentList(
    interactor: ICheckInteractor,
    rail: PowerRail
): List<Pair<CurrentMeasureSettings, OctoCurrent>> {
    val settings = interactor.settings
    return when (rail) {
        PowerRail.V5 -> listOf(
            Pair(settings.octopusMC5V_A, OctoCurrent.A),
            Pair(settings.octopusMC5V_B, OctoCurrent.B),
            Pair(settings.octopusMC5V_C, OctoCurrent.C)
        )
        PowerRail.V12 -> listOf(
            Pair(settings.octopusMC12V_A, OctoCurrent.A),
            Pair(settings.octopusMC12V_B, OctoCurrent.B),
            Pair(settings.octopusMC12V_C, OctoCurrent.C)
        )
    }
}

private fun GetCurrent(interactor: ICheckInteractor, rail: PowerRail): CurrentMeasureSettings {
    val settings = interactor.settings
    return when (rail) {
        PowerRail.V5 -> settings.MC5V
        PowerRail.V12 -> settings.MC12V
    }
}

/**
 * Argument order is count then timeout. While MeasurePortAsync returns null, it retries every 100
 * ms; after awaiting the samples it stops the meter before returning them.
 */
private suspend fun getMeasures(
    interactor: ICheckInteractor,
    portId: NameId.PortId, timeout: Int, count: Int
): List<PortMeasureCurrent> {
    var measurePort = interactor.GPIOMediator.currentMeter.MeasurePortAsync(portId.GPIOIndex, count, timeout)
    while (measurePort == null) {
        delay(100)
        measurePort = interactor.GPIOMediator.currentMeter.MeasurePortAsync(portId.GPIOIndex, count, timeout)
    }
    val measures = measurePort.await()
    interactor.GPIOMediator.currentMeter.StopMeasure()
    return measures
}

/**
 * Divides the summed samples by the list size. A zero sum returns 0.0 before dividing, so an empty
 * list gives 0.0 rather than NaN.
 */
private fun GetAverage(list: List<PortMeasureCurrent>, rail: PowerRail): Double {
    val measureCurrentPerSecond = SumMeasured(list, rail).toDouble()
    if (measureCurrentPerSecond.isNaN() || measureCurrentPerSecond == 0.0)
        return 0.0
    return measureCurrentPerSecond / list.size
}

/**
 * Each sample is cut to Int before adding. Example: if samples are 2.7, 3.9 and 4.1, they add as 2
 * + 3 + 4 = 9, and GetAverage gives 3.0.
 */
private fun SumMeasured(measureCurrent: List<PortMeasureCurrent>, rail: PowerRail) =
    when (rail) {
        PowerRail.V5 -> {
            var sum = 0;
            measureCurrent.forEach { sum += it.I5.toInt() }
            sum
        }
        PowerRail.V12 -> {
            var sum = 0;
            measureCurrent.forEach { sum += it.I12.toInt() }
            sum
        }
    }

// * To remove SC is to return the test load to the initial state.
private fun RemoveSC(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId, rail: PowerRail,
    model: SCAndElectricModel
): Boolean {
    // Cuts power before the short is cleared, and power is reapplied afterwards on both paths.
    SetPower(port, false, interactor, subLog)
    Helper.ThreadSleep(200) // TODO Config
    subLog.AddRow(LogRow("Remove short circuit from ${rail}V rail", LogType.Info))

    val octopus = interactor.octopus
    if (octopus != null) { // Automatic CheckShortTest.
        // Under the octopus timeout, this clears the load state, powers the port, waits 200 ms,
        // then waits until this port stops reporting a fault.
        octopus.ExecWithWaitForTimeout(OctoCommand.clearState) {// Clear Short Test..
            SetPower(port, true, interactor, subLog)
            delay(200)
            while (interactor.GPIOMediator.GetPowerFault(port)) {delay(100)}
        }
    } else { // Manual CheckShortTest.
        model.ShowDialog("Remove short circuit from ${rail}V rail")
        model.WaitForResume()
        SetPower(port, true, interactor, subLog)
        Helper.ThreadSleep(200)
    }
    // A fault on any other port fails the step at once, before this port's own fault is rechecked.
    if (CheckShortCircuitOnPorts(interactor, subLog, port)) return false

    // With an octopus, a remaining fault fails right away. Manually, the port is power-cycled (1 s
    // off, 200 ms on) until the fault clears, a stop or skip is seen, or another port faults.
    while (interactor.GPIOMediator.GetPowerFault(port)) {
        if (octopus != null) {
            subLog.AddRow(LogRow("Octopus timed out. Invalid SC state.", LogType.Error))
            return false
        } else {
            subLog.AddRow(LogRow("Current SC state: Active on current port", LogType.Error))
            SetPower(port, false, interactor, subLog)
            Helper.ThreadSleep(1000) // TODO Config
            if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail))
                return false
            SetPower(port, true, interactor, subLog)
            Helper.ThreadSleep(200)
            if (CheckShortCircuitOnPorts(interactor, subLog, port))
                return false
        }
    }
    subLog.AddRow(LogRow("SC signal is inactive", LogType.Info))
    return true
}

/**
 * Requires all ports to be fault-free before it powers this port and places the short, then needs
 * this port to report a fault while no other port does.
 */
private fun MakeSC(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId, rail: PowerRail,
    model: SCAndElectricModel
): Boolean {

    subLog.AddRow(LogRow("Waiting for SC signal deactivation on ${rail}V", LogType.Info))

    // No port is excluded here, so the tested port itself must also be fault-free before the short
    // is placed.
    if (CheckShortCircuitOnPorts(interactor, subLog))
        return false

    subLog.AddRow(LogRow("SC signal is inactive, starting the test on ${rail}V", LogType.Info))
    SetPower(port, true, interactor, subLog)

    if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail))
        return false

    subLog.AddRow(LogRow("Place short circuit on ${rail}V rail", LogType.Info))

    val octopus = interactor.octopus
    if (octopus != null) { // Automatic CheckShortTest.
        // The octopus places the short and this waits, under its timeout, until the port reports a
        // fault.
        octopus.ExecWithWaitForTimeout(OctoCommand.ShortCircuit().Port(port).Power(rail)) {
            while (!interactor.GPIOMediator.GetPowerFault(port)) delay(100)
        }
    } else { // Manual CheckShortTest.
        model.ShowDialog("Place short circuit on ${rail}V rail")
        model.WaitForResume()
        Helper.ThreadSleep(200) // TODO Config
    }

    if (CheckShortCircuitOnPorts(interactor, subLog, port))
        return false
    // Manual path: every second it checks for stop or skip, reapplies power and rechecks other
    // ports, until this port reports a fault.
    while (!interactor.GPIOMediator.GetPowerFault(port)) {
        subLog.AddRow(LogRow("Current SC state: Inactive on current port", LogType.Error))
        if (octopus != null) {
            subLog.AddRow(LogRow("Octopus timed out. Invalid SC state.", LogType.Error))
            return false
        } else {
            Helper.ThreadSleep(1000) // TODO Config
            if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail))
                return false
            SetPower(port, true, interactor, subLog)
            Helper.ThreadSleep(200)
            if (CheckShortCircuitOnPorts(interactor, subLog, port))
                return false
        }
    }
    subLog.AddRow(LogRow("SC signal is active", LogType.Info))
    return true
}

/**
 * Writes the offending port names as one space-separated row under a header row.
 */
private fun LogIncorrectSCStatusOnPorts(badPorts: List<NameId.PortId>, subLog: SubLogContainer) {
    val badPortsNames = StringBuffer("")
    badPorts.forEach { badPortsNames.append("$it ") }
    subLog.AddRow(LogRow("Current SC state: Active on such ports:", LogType.Error))
    subLog.AddRow(LogRow("$badPortsNames", LogType.Error))
}

// Check if any port's SC is active besides the excluded one.
private fun CheckShortCircuitOnPorts(
    interactor: ICheckInteractor,
    subLog: SubLogContainer, excludePort: NameId.PortId? = null
): Boolean {
    // With excludePort null every port is checked. GetPowerFault is read once per port, and every
    // faulting port is logged, not just the first one.
    val portsWithSC = GetPortsGroup()
        .filter { it != excludePort }
        .filter { interactor.GPIOMediator.GetPowerFault(it) }
    if (portsWithSC.any()) {
        LogIncorrectSCStatusOnPorts(portsWithSC, subLog)
        return true
    }
    return false
}

/**
 * Sets power off through the mediator directly, with no readback wait and no log rows.
 */
private fun RemovePowerFromPortLine(interactor: ICheckInteractor, linePort: List<NameId.PortId>) =
    linePort.forEach { interactor.GPIOMediator.SetPower(it, false) }

private fun SetDefaultSettingOnPort(
    interactor: ICheckInteractor,
    subLog: SubLogContainer, model: SCAndElectricModel, port: NameId.PortId
) {
    // Only the port and short-circuit skip flags are cleared; IsSkippedCheck is left set, so a
    // full skip lasts for all remaining ports.
    model.IsSkippedPort.set(false)
    model.IsSkippedSC.set(false)
    RemovePowerFromPortLine(interactor, GetPortsGroup())
    subLog.AddRow(LogRow("Start Check port $port", LogType.Info))
}

private fun IsSkippedPort(interactor: ICheckInteractor) =
    interactor.SCAndElectricModel.IsSkippedPort.get()


/**
 * Also true when the interactor is stopped, so every skip check in this file also reacts to a
 * stop.
 */
private fun IsSkippedCheck(interactor: ICheckInteractor) =
    interactor.SCAndElectricModel.IsSkippedCheck.get() ||
            interactor.IsStopped


private fun IsSkippedSC(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId, rail: PowerRail
): Boolean {
    // Logs a row on every call while the flag is set, so repeated checks add repeated rows.
    if (interactor.SCAndElectricModel.IsSkippedSC.get()) {
        subLog.AddRow(
            LogRow("Skipped check short circuit on $port ${rail}V line", LogType.Error)
        )
        return true;
    }
    return false
}

private const val SC_WAITING_TIME = 200L
