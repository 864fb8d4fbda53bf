/*
 * Request for a log row's sub-log entries from a start index.
 */
package ralmeLor.clientDataModels

import ralmeLor.progress.log.LogRow

class GetSubLogDataParams(val ParentRow: LogRow, val StartIndex: Int)
