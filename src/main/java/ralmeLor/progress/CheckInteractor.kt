/*
 * Wraps a base interactor so that one check's code sees the base's shared state, dialogs and
 * time-over flag, while every log call lands under this check's own row. Properties and dialog
 * methods forward to the base on each access. Logging goes to the sub-container taken from
 * CheckLogRow.
 */
package ralmeLor.progress

import ralmeLor.GetString
import ralmeLor.progress.dialog.ClientDialog
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogContainer
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogRowWithSubItems
import ralmeLor.progress.log.LogType
import ralmeLor.progress.log.SubLogContainer

class CheckInteractor(val CheckLogRow: LogRowWithSubItems, private val __BaseInteractor: ICheckInteractor) : ICheckInteractor {
	override val IsStopped get() = __BaseInteractor.IsStopped
	override val GPIOMediator get() = __BaseInteractor.GPIOMediator
	override val controllersContainer get() = __BaseInteractor.controllersContainer
	override val octopus get() = __BaseInteractor.octopus
	override val settings get() = __BaseInteractor.settings
	/**
	 * Read once at construction, unlike the forwarding getters; the cast throws if the row's
	 * sub-container is not a LogContainer.
	 */
	override val logContainer = CheckLogRow.subLogContainer as LogContainer
	override fun AddLogRow(logRow : LogRow) {
		logContainer.AddRow(logRow)
	}
	
	/**
	 * Takes literal text, whereas LogError first looks up a message key through GetString.
	 */
	fun AddErrorRow(text : String) {
		logContainer.AddRow(LogRow(text, LogType.Error))
	}
	override val SCAndElectricModel get() = __BaseInteractor.SCAndElectricModel
	override val IsCheckTimeOver get() = __BaseInteractor.IsCheckTimeOver
	override fun SetCheckTimeOver(value : Boolean) {
		__BaseInteractor.SetCheckTimeOver(value)
	}
	
	override fun CloseDialogAndClearAnswer() {
		__BaseInteractor.CloseDialogAndClearAnswer()
	}
	
	override fun ShowDialog(dialogType : DialogType, message : String, specificData : Any) : ClientDialog {
		return __BaseInteractor.ShowDialog(dialogType, message, specificData)
	}
	
	override fun LogError(messageKey : String, vararg params : Any) {
		AddLogRow(LogRow(GetString(messageKey, *params), LogType.Error))
	}
	
	override fun LogInfo(messageKey : String, vararg params : Any) {
		AddLogRow(LogRow(GetString(messageKey, *params), LogType.Info))
	}
	
	override fun LogSuccessRow(messageKey : String, vararg params : Any) {
		AddLogRow(LogRow(GetString(messageKey, *params), LogType.Success))
	}
	
	/**
	 * The new row gets its own empty SubLogContainer and is attached here before being returned,
	 * so callers can add rows beneath it.
	 */
	override fun AddLogRowWithSubItems(titleKey : String, vararg params : Any) : LogRowWithSubItems {
		return LogRowWithSubItems(GetString(titleKey, *params), SubLogContainer()).also { AddLogRow(it) }
	}
}
