/*
 * Gathers the log rows and outcome of checking one port. Create opens a titled log group through
 * the interactor, and the context wraps that group's sub-container. AddLogRow remembers whether
 * any error was logged, and the Build methods close the group and turn the stop, interrupt and
 * error flags into a CheckResult. Interrupt only logs and sets a flag, so the group is closed only
 * when a Build method runs.
 */
package ralmeLor.checks.dataModels

import ralmeLor.common.NameId
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.log.IRalmeLorLog
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogRowWithSubItems
import ralmeLor.progress.log.LogType
import ralmeLor.progress.log.SubLogContainer
import ralmeLor.settings.PortSettings

class SinglePortCheckContext(
    val Location: NameId.PortId,
    private val __LogContainer: SubLogContainer,
    val Interactor: ICheckInteractor
) : IRalmeLorLog 
{
    companion object
    {
        fun Create (portId: NameId.PortId, interactor: ICheckInteractor): SinglePortCheckContext
        {
            val portLogContainer = interactor.AddLogRowWithSubItems ("PortCheckTitle", portId.ToStringUI()).subLogContainer
            
            return SinglePortCheckContext(portId, portLogContainer, interactor)
        }

    }

    // Set by AddLogRow on the first Error row and never cleared.
    private var __HaveErrors = false

    override fun AddLogRow (logRow: LogRow)
    {
        if (logRow.Type == LogType.Error) __HaveErrors = true

        __LogContainer.AddRow(logRow)
    }

    fun BuildResult(): CheckResult
    {
        __LogContainer.Complete()

        // Stopped outranks Error, so a check that was interrupted after logging errors still
        // reports Stopped.
        return if (IsStopped) CheckResult.Stopped else if (__HaveErrors) CheckResult.Error else CheckResult.Success
    }

    fun BuildDeviceIsNotDetectedErrorResult(): CheckResult
    {
        // Cleared before the error is built, so callers can tell a missing device apart from other
        // failures.
        IsDeviceDetected = false

        return BuildErrorResult("DeviceIsNotReady");
    }

    fun BuildErrorResult(messageKey:String, vararg params: String):CheckResult
    {
        LogError(messageKey, *params);

        return BuildResult()
    }

    fun Interrupt(messageKey:String, vararg params: String)
    {
        LogError(messageKey, *params);

        __IsInterrupted = true;
    }

    private var __IsInterrupted = false;

    val ReadWriteDuration: Int = Interactor.settings.ReadWriteDuration

    // Null when the settings map has no entry for this port.
    val PortSettings: PortSettings? = Interactor.settings.PortsSettings[Location]

    val IsStopped get() = Interactor.IsStopped || __IsInterrupted

    var IsDeviceDetected: Boolean = true
        private set
}
