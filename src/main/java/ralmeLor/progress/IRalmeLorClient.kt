/*
 * Client side of a RalmeLor run: read progress, SC and electric data, log rows and sub-logs from a
 * start index, answer a dialog, and stop the current check or the run.
 */
package ralmeLor.progress

import ralmeLor.clientDataModels.ProgressData
import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.SubLogData

interface IRalmeLorClient {
    val IsCheckTimeOver: Boolean

    fun GetSCAndElecticData(): SCAndElectricModel
    fun SetDialogAnswer(answer: DialogAnswer)
    fun GetProgressData(): ProgressData
    fun GetLogItems(startIndex: Int): List<LogRow>
    fun GetSubLog(parentLogRow: LogRow, startIndex: Int): SubLogData
    fun StopRalmeLor()
    fun StopCurrentCheck()
}
