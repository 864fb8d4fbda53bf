/*
 * Runs a hardware check of storage ports: for each chosen port it powers the device, waits until
 * it is ready, identifies it, then measures sustained read and write speed against per-port
 * minimums. PortsCheck runs rounds of port selection, through a selection dialog or with all
 * remaining ports at once when interactor.octopus is set, and passes each round to
 * RunCheckForGroup. That function waits out write protection, builds one SinglePortCheckContext
 * per port, runs CheckSinglePort for all ports concurrently and may run USB ports again after
 * asking the user to plug devices in. Each context carries the stop flag, the logging and the
 * final per-port result.
 */
package ralmeLor.checks

import Common.TalvodorLogger
import Common.Block
import Common.CommonConstants
import Common.Enums.DiskResult
import Common.Helper
import com.google.common.base.Stopwatch
import common.ElapsedMS
import coroutines.IOContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ralmeLor.GetString
import ralmeLor.checks.dataModels.IdentifyDeviceResult
import ralmeLor.checks.dataModels.SinglePortCheckContext
import ralmeLor.common.IPort
import ralmeLor.common.NameId.PortId
import ralmeLor.common.PortType
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.dialog.PortsSelectionAnswer

/**
 * Milliseconds, as it is compared with Stopwatch.ElapsedMS; WaitForDevice gives each WaitReady
 * call half of it, 15000.
 */
private const val WAIT_READY_TIMEOUT = 30000

/**
 * Captured once at load; each round of PortsCheck subtracts the ports that already have results
 * from this list.
 */
private val AllPorts = PortId.getPorts().toList()

/**
 * Returns decimal megabytes per second, truncated by both integer divisions. Example: 200000
 * sectors of 512 bytes in 1000 ms gives 102400000 / 1000 = 102400 bytes per ms, then 102400 / 1000
 * = 102.
 */
private fun CalculateSpeed(millis: Long, processedSectors: Long, sectorSize: Int): Int {
    val bytesPerMs = processedSectors * sectorSize / millis
    return (bytesPerMs / 1000).toInt()
}

/**
 * Runs four timed attempts of operation over successive blocks, each lasting ReadWriteDuration
 * seconds, and returns Success with the average speed of attempts 2 to 4. The first failing block
 * logs its LBA range and returns Error with speed 0 at once, skipping the remaining attempts.
 */
private inline fun MeasureDeviceOperationSpeed(
    port: IPort,
    checkContext: SinglePortCheckContext,
    attemptFinishMessageKey: String,
    operationErrorMessageKey: String,
    operation: (IPort, Block) -> DiskResult
): Pair<CheckResult, Int> {
    val resultSpeeds = mutableListOf<Int>()

    val attempts = 1..4

    for (attempt in attempts) {
        // A stop skips each remaining attempt instead of breaking, so the loop simply runs out.
        if (checkContext.IsStopped)
            continue

        var processedSectorCount = 0L

        // Every attempt restarts from the same starting block, so all attempts measure the same
        // region of the device.
        val startBlock = Block(0, 4096)
        var nextBlock = startBlock

        val stopwatch = Stopwatch.createStarted()
        val targetTimeInMs = checkContext.ReadWriteDuration * 1000

        while (!checkContext.IsStopped && stopwatch.ElapsedMS() < targetTimeInMs) {
            val result = operation(port, nextBlock)
            if (result == DiskResult.Ok) {
                processedSectorCount += nextBlock.Count()
                nextBlock = Block.Next(nextBlock)
            } else {
                checkContext.LogError(operationErrorMessageKey, nextBlock.LBA(), nextBlock.LastLBA())
                return Pair(CheckResult.Error, 0)
            }
        }

        // A stopped attempt logs no speed, because its elapsed time does not cover a full run.
        if (!checkContext.IsStopped) {
            val speed = CalculateSpeed(stopwatch.ElapsedMS(), processedSectorCount, port.device.sectorSize.toInt())
            // the first attempt is not counted in the average
            if (attempt > 1) {
                resultSpeeds.add(speed)
            }
            checkContext.LogInfo(attemptFinishMessageKey, attempt, speed)
        }
    }

    // If every counted attempt was skipped by a stop, the list is empty, average() is NaN and
    // toInt() gives 0; callers check IsStopped before they compare this speed.
    val averageReadSpeed = resultSpeeds.average().toInt()
    return Pair(CheckResult.Success, averageReadSpeed)
}

private fun PerformReadCheck(
    port: IPort,
    expectedSpeed: Int,
    checkContext: SinglePortCheckContext
): CheckResult {
    checkContext.LogInfo("StartingReading")

    val (result, readSpeed) = MeasureDeviceOperationSpeed(
        port,
        checkContext,
        attemptFinishMessageKey = "ReadingAttemptSpeed",
        operationErrorMessageKey = "ErrorReadingBlock",
        operation = ReadBlockOperation
    )

    // The order matters: a stop wins over an error, and an error interrupts the whole context
    // before any speed comparison.
    if (checkContext.IsStopped) {
        return CheckResult.Stopped
    } else if (result == CheckResult.Error) {
        checkContext.Interrupt("InterruptedDueToReadError")
        return CheckResult.Error
    } else if (readSpeed < expectedSpeed) {
        checkContext.LogError("ReadSpeedError", readSpeed, expectedSpeed)
        return CheckResult.Error
    } else {
        checkContext.LogSuccessRow("ReadSpeed", readSpeed)
        return CheckResult.Success
    }
}

private fun PerformWriteCheck(
    port: IPort,
    expectedSpeed: Int,
    checkContext: SinglePortCheckContext
): CheckResult {
    checkContext.LogInfo("StartingWriting")
    Helper.ThreadSleep(1000)

    // One buffer serves every write; it is filled once and freed only after all attempts finish.
    val buffer = port.AllocateBuffer()
    Helper.FillByteBufferWithPattern(buffer.Buffer(), "0x00", 4096, CommonConstants.STANDARD_SECTOR_SIZE)

    // Blocks over 4096 sectors, the count the buffer was filled for, yield Error, which
    // MeasureDeviceOperationSpeed logs before it stops.
    val writeOperation = { port: IPort, block: Block ->
        if (block.CountAsInt() > 4096) {
            DiskResult.Error
        } else {
            port.WriteSectors(block, buffer)
        }
    }

    val (result, writeSpeed) = MeasureDeviceOperationSpeed(
        port,
        checkContext,
        attemptFinishMessageKey = "WritingAttemptSpeed",
        operationErrorMessageKey = "ErrorWritingBlock",
        operation = writeOperation
    )
    port.FreeBuffer(buffer)

    if (checkContext.IsStopped) {
        return CheckResult.Stopped
    } else if (result == CheckResult.Error) {
        checkContext.Interrupt("InterruptedDueToWriteError")
        return CheckResult.Error
    } else if (writeSpeed < expectedSpeed) {
        checkContext.LogError("WriteSpeedError", writeSpeed, expectedSpeed)
        return CheckResult.Error
    } else {
        checkContext.LogSuccessRow("WriteSpeed", writeSpeed)
        return CheckResult.Success
    }
}

/**
 * Retries WaitReady until it reports Ok, the 30-second budget runs out or IsStopped turns true,
 * and returns false for both of the last two. An IDE port is reset after every failed wait, before
 * the next try.
 */
private fun WaitForDevice(port: IPort, IsStopped: () -> Boolean): Boolean {
    val waitReadyTimer = Stopwatch.createStarted()
    var waitReadyResult = DiskResult.Error

    while (waitReadyTimer.ElapsedMS() < WAIT_READY_TIMEOUT && !IsStopped()) {
        waitReadyResult = port.WaitReady(WAIT_READY_TIMEOUT / 2)

        if (waitReadyResult == DiskResult.Ok) {
            return true
        }

        if (port.id == PortId.IDE) {
            port.Reset()
        }
    }

    return false
}

/**
 * Powers the port on and returns as soon as a stage fails or a stop is seen, so a caller must test
 * IsStopped first, then waitReadyResult, then identifyResult, as CheckSinglePort does. The port is
 * left powered; powering down is up to the caller.
 */
fun IdentifyDevice(port: IPort, IsStopped: () -> Boolean): IdentifyDeviceResult {
    port.SwitchPower(true)

    val waitReadyResult = WaitForDevice(port, IsStopped)
    if (!waitReadyResult) {
        return IdentifyDeviceResult(waitReadyResult = waitReadyResult)
    }

    if (IsStopped()) {
        return IdentifyDeviceResult(IsStopped = true) // NOTE - wait ready result is not expected to be used after this check
    }

    val identifyResult = port.IdentifyDevice(WAIT_READY_TIMEOUT)
    if (IsStopped()) {
        return IdentifyDeviceResult(IsStopped = true, device = port.device) // NOTE - identify result is not expected to be used after this check
    }

    if (identifyResult != DiskResult.Ok) {
        return IdentifyDeviceResult(identifyResult = identifyResult, device = port.device)
    }

    return IdentifyDeviceResult(device = port.device)
}

/**
 * Early returns before the try block do not power down, since the port has not been powered on
 * yet; once identification starts, the finally clause powers the port down on every path,
 * exceptions included.
 */
private fun CheckSinglePort(checkContext: SinglePortCheckContext): CheckResult {
    if (checkContext.IsStopped) {
        return checkContext.BuildResult()
    }

    val portType = checkContext.Location.Type
    val port = checkContext.Interactor.controllersContainer.GetPort(checkContext.Location)
    if (port == null) {
        checkContext.LogError("FailedToInitializeController", portType.name)
        if (portType == PortType.EXT) {
            checkContext.LogError("RestartUnitWithExtension")
        }
        return checkContext.BuildResult()
    }

    val settings = checkContext.PortSettings
    if (settings == null) {
        return checkContext.BuildErrorResult("PortSettingsNotSpecified")
    }

    // A source port is refused while write protection is on, because the check writes to the
    // device.
    if (port.id.IsSource && checkContext.Interactor.GPIOMediator.IsWriteProtectionEnabled) {
        return checkContext.BuildErrorResult("CannotPerformWriteCheckOnSource")
    }

    try {
        val result = IdentifyDevice(port) {
            checkContext.IsStopped
        }

        if (result.IsStopped) {
            return checkContext.BuildResult()
        }

        if (!result.waitReadyResult) {
            return checkContext.BuildDeviceIsNotDetectedErrorResult()
        }

        if (result.identifyResult != DiskResult.Ok) {
            return checkContext.BuildErrorResult("IdentifyDeviceFailed")
        }

        // A null exceptedName accepts any device; otherwise the identified name must match
        // exactly.
        if (settings.exceptedName != null && result.device?.name != settings.exceptedName) {
            return checkContext.BuildErrorResult("NotExeptedDeviceWasFound")
        }

        checkContext.LogInfo("IdentifiedDevice", result.device!!.name);

        // The write check runs only after the read check succeeds.
        val readCheckRes = PerformReadCheck(port, settings.minReadSpeed, checkContext)
        if (readCheckRes != CheckResult.Success) {
            return checkContext.BuildResult()
        }

        PerformWriteCheck(port, settings.minWriteSpeed, checkContext)
        if (settings.exceptedName != null && result.device?.name != settings.exceptedName) {
            return checkContext.BuildErrorResult("NotExeptedDeviceWasFound")
        }

        return checkContext.BuildResult();
    } catch (ex: Throwable) {
        TalvodorLogger.Write(ex)
        return checkContext.BuildErrorResult(ex.toString())
    } finally {
        port.SafePowerDown(false)
    }
}

/**
 * Checks one group of ports in parallel and returns one result per port; the DelicateCoroutinesApi
 * opt-in is required for GlobalScope.async.
 */
@DelicateCoroutinesApi
private suspend fun RunCheckForGroup(ports: Iterable<PortId>, interactor: ICheckInteractor, checkUsbPluggedIn: Boolean): Map<PortId, CheckResult> {
    val result: MutableMap<PortId, CheckResult> = mutableMapOf()

    if (interactor.GPIOMediator.IsWriteProtectionEnabled) {
        val messageKey = "PortsCheck.WriteProterctionIsOn"
        val message = interactor.ShowDialog(DialogType.Info, GetString(messageKey)).answer
        // The dialog stays up while this loop polls every 100 ms, until protection is released,
        // the check is stopped or the dialog is answered.
        while (interactor.GPIOMediator.IsWriteProtectionEnabled && !interactor.IsStopped && !message.isCompleted) {
            delay(100);
        }

        // Failures while cancelling or closing the dialog are ignored so the check can go on.
        runCatching {
            message.cancel()
            interactor.CloseDialogAndClearAnswer()
        }

        // A stop during the wait marks every port of the group Stopped without checking any of
        // them.
        if (interactor.IsStopped) {
            for (port in ports) {
                result[port] = CheckResult.Stopped
            }
            return result;
        }
    }

    interactor.LogInfo("CheckingPorts", ports.joinToString(transform = PortUIName));

    // All contexts exist before any task starts, and the same contexts go to the USB retry, which
    // reads IsDeviceDetected from them.
    val initCheckContexts: MutableMap<PortId, SinglePortCheckContext> = mutableMapOf()
    for (port in ports) {
        initCheckContexts[port] = SinglePortCheckContext.Create(port, interactor)
    }

    val tasks: MutableMap<PortId, Deferred<CheckResult>> = mutableMapOf()
    for (port in ports) {
        val checkContext = initCheckContexts[port]!!
        // Each port gets its own task on IOContext, so the ports of a group are checked at the
        // same time.
        tasks[port] = GlobalScope.async(IOContext) {
            CheckSinglePort(checkContext)
        }
    }

    // Awaiting in map order only sets the order in which results are collected, not the order in
    // which checks finish.
    for (task in tasks) {
        result[task.key] = runBlocking { task.value.await() }
    }

    if (checkUsbPluggedIn) {
        val pluggedInUsbChecksResult = CheckUsbPluggedInAndRetry(interactor, initCheckContexts)
        // putAll replaces the first-run results of retried USB ports with the results of the
        // retry.
        result.putAll(pluggedInUsbChecksResult)
    }

    return result
}

@DelicateCoroutinesApi
private suspend fun CheckUsbPluggedInAndRetry(
    interactor: ICheckInteractor,
    initCheckContexts: MutableMap<PortId, SinglePortCheckContext>
): Map<PortId, CheckResult> {
    val usbPorts = initCheckContexts.filter { it.key.Type == PortType.USB }

    // ask to plug USB devices in only when none of the checked USB ports detected a device
    if (usbPorts.isNotEmpty() && usbPorts.values.any { it.IsDeviceDetected } == false) {
        val message = interactor.ShowDialog(
            DialogType.InfoWithStopButton,
            "USB devices are not detected. Please check that you plugged them in and press OK to retry test."
        )

        val res = message.WaitAnswer()
        if (res.clickedButton == DialogButton.Yes) {
            // Passing false stops the retry from prompting again, so a group gets at most one
            // retry.
            return RunCheckForGroup(usbPorts.keys, interactor, false)
        }
    }

    // An empty map leaves the caller's first-run results as they are.
    return emptyMap()
}

private suspend fun ShowPortSelectionDialog(
    interactor: ICheckInteractor,
    availablePorts: Iterable<PortId>
): PortsSelectionAnswer {
    val answer = interactor
        .ShowDialog(DialogType.PortsSelection, "", availablePorts)
        .WaitAnswer()

    // Entries that are not strings, and strings that PortId.fromString cannot map, are dropped; a
    // missing or non-iterable result gives an empty selection.
    val selectedPorts = (answer.specificResult as? Iterable<*>)
        ?.mapNotNull { it as? String }
        ?.mapNotNull { PortId.fromString(it) }
        ?: listOf()

    return PortsSelectionAnswer(
        clickedButton = answer.clickedButton,
        selectedPorts = selectedPorts
    )
}

@DelicateCoroutinesApi
suspend fun PortsCheck(interactor: ICheckInteractor): CheckResult {
    val result = mutableMapOf<PortId, CheckResult>()

    var repeat = 0
    // Rounds go on until every port has a result or the check is stopped. Example: with ports A, B
    // and C, selecting A and B in round one means round two offers only C. Selecting nothing
    // leaves the result unchanged, so the dialog appears again.
    while (!interactor.IsStopped && result.size != PortId.getPorts().count()) {
        repeat += 1
        val notCheckedPorts = AllPorts.subtract(result.keys)

        // With octopus set, HddAllPorts is called and all unchecked ports are checked without
        // asking; otherwise the user picks the ports.
        val portsToCheck = interactor.octopus?.let { o ->
            o.HddAllPorts()
            notCheckedPorts
        } ?: kotlin.run {
            val message = ShowPortSelectionDialog(interactor, notCheckedPorts)
            if (message.clickedButton == DialogButton.StopCheck) {
                interactor.LogInfo("PortsCheckStopped");
                return CheckResult.Stopped
            }

            message.selectedPorts
        }

        val portsCheckResult = RunCheckForGroup(portsToCheck, interactor, true)
        // TryClear runs after every round in which octopus is set.
        interactor.octopus?.TryClear()
        result.putAll(portsCheckResult)
    }

    // A stop makes the whole check Stopped even when some ports already finished, instead of
    // joining partial results.
    if (interactor.IsStopped) {
        return CheckResult.Stopped
    }

    return CheckResult.Join(result.values);
}
