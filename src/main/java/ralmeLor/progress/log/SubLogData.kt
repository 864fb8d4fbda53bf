/*
 * A batch of sub-log rows; Default is empty, unfinished, with an Info title.
 */
package ralmeLor.progress.log

class SubLogData(val TitleType: LogType, val Rows: List<LogRow>, val IsCompleted: Boolean) {
    companion object {
        val Default = SubLogData(LogType.Info, emptyList(), false)
    }
}
