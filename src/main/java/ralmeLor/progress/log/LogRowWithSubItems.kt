/*
 * Info log row whose sub-log is fetched from its container by start index.
 */
package ralmeLor.progress.log

class LogRowWithSubItems(message: String, val subLogContainer: SubLogContainer) : LogRow(message, LogType.Info) {
    fun GetSubLogData(startIndex: Int) = subLogContainer.GetSubLogData(startIndex)
}
