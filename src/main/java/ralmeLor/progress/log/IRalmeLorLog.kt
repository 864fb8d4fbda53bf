/*
 * Defines a log sink whose helpers localize a message key and parameters with GetString, tag the
 * text with a LogType, and pass the row to AddLogRow.
 */
package ralmeLor.progress.log

import ralmeLor.GetString

interface IRalmeLorLog {
    fun AddLogRow(logRow: LogRow)
    fun LogError(messageKey: String, vararg params: Any) =
        AddLogRow(LogRow(GetString(messageKey, *params), LogType.Error))
    fun LogInfo(messageKey: String, vararg params: Any) =
        AddLogRow(LogRow(GetString(messageKey, *params), LogType.Info))
    fun LogSuccessRow(messageKey: String, vararg params: Any) =
        AddLogRow(LogRow(GetString(messageKey, *params), LogType.Success))
    /**
     * Returns the new row so callers can log into its nested SubLogContainer.
     */
    fun AddLogRowWithSubItems(titleKey: String, vararg params: Any) =
        LogRowWithSubItems(GetString(titleKey, *params), SubLogContainer())
            .also { AddLogRow(it) }
}
