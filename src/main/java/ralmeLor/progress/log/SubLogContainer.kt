/*
 * Tracks completion of a LogContainer; Complete sets the flag and may add a result row, and
 * GetSubLogData returns rows from an index with title type and flag.
 */
package ralmeLor.progress.log

import java.util.concurrent.atomic.AtomicBoolean

import ralmeLor.GetString
import ralmeLor.progress.CheckResult

class SubLogContainer: LogContainer() {
    private val __IsCompleted = AtomicBoolean(false)
    private val __TitleType: LogType
        get() {
            // Info until completed; afterwards any Error row outranks Success rows, so a log
            // holding both reports Error.
            val rowTypes = FullLog.map { it.Type }
            return when {
                __IsCompleted.get() -> when {
                    (rowTypes.contains(LogType.Error)) -> LogType.Error
                    (rowTypes.contains(LogType.Success)) -> LogType.Success
                    else -> LogType.Info
                }
                else -> LogType.Info
            }
        }

    fun Complete(result: CheckResult? = null) {
        __IsCompleted.set(true)
        // A null result only marks completion, adding no row.
        when (result) {
            CheckResult.Success -> AddRow(LogRow(GetString("CheckPassed"), LogType.Success))
            CheckResult.Error -> AddRow(LogRow(GetString("CheckFailed"), LogType.Error))
            CheckResult.Stopped -> AddRow(LogRow(GetString("CheckStopped"), LogType.Info))
            else -> { }
        }
    }

    fun GetSubLogData(itemsStartIndex: Int) =
        SubLogData(__TitleType, GetRows(itemsStartIndex), __IsCompleted.get())
}
