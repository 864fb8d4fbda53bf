/*
 * Keeps log rows in one lock-guarded list, serves snapshots or slices from a start index, and
 * finds nested sub-logs by searching every LogRowWithSubItems in the tree for matching message,
 * time and type.
 */
package ralmeLor.progress.log

//Generalized type of container of LogRow which creates a structure
open class LogContainer {
    private val __Lock = Object()
    private val __FullLog = mutableListOf<LogRow>()

    /**
     * Copies under the lock, so callers iterate a snapshot unaffected by later adds.
     */
    protected val FullLog: List<LogRow>
        get() {
            synchronized(__Lock) {
                return __FullLog.toList()
            }
        }

    private fun LogRow.isSameMetadata(otherLogRow: LogRow): Boolean =
        (Message == otherLogRow.Message
                && Time == otherLogRow.Time
                && Type == otherLogRow.Type)

    /**
     * Depth-first, so each parent precedes all items of its own sub-container.
     */
    protected fun GetSubLogItems(): List<LogRowWithSubItems> {
        val allSubLogItems = mutableListOf<LogRowWithSubItems>()
        val currentSubLogItems = FullLog.mapNotNull { it as? LogRowWithSubItems }
        for (subLogItem in currentSubLogItems) {
            allSubLogItems.add(subLogItem)
            allSubLogItems.addAll(subLogItem.subLogContainer.GetSubLogItems())
        }
        return allSubLogItems
    }

    fun AddRow(row: LogRow) {
        synchronized(__Lock) {
            __FullLog.add(row)
        }
    }

    fun GetRow(index: Int): LogRow {
        synchronized(__Lock) {
            return __FullLog[index]
        }
    }

    fun GetSubLog(parentLogRow: LogRow, startIndex: Int): SubLogData {
        // Matched by metadata, not identity; the first duplicate wins, and a miss yields
        // SubLogData.Default.
        val subLogItem = GetSubLogItems().find { it.isSameMetadata(parentLogRow) }
        return (subLogItem?.GetSubLogData(startIndex)) ?: SubLogData.Default
    }

    fun GetRows(startIndex: Int): List<LogRow>
        = FullLog.let { it.subList(startIndex, it.size) }

    fun AddRows(rows: List<LogRow>) {
        synchronized(__Lock) {
            rows.forEach {
                __FullLog.add(it)
            }
        }
    }

    val rowCount get() = synchronized(__Lock) {__FullLog.size}
}
