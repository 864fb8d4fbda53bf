/*
 * Declares what a check process can use: stop and time-over flags, GPIO, controllers, an optional
 * octopus board, log, model, settings and dialog control, together with the inherited IRalmeLorLog
 * members.
 */
package ralmeLor.progress

import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.common.IControllersContainer
import ralmeLor.common.IGpio
import ralmeLor.octopus.OctoBoard
import ralmeLor.progress.dialog.ClientDialog
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.IRalmeLorLog
import ralmeLor.progress.log.LogContainer
import ralmeLor.settings.RalmeLorSettings

interface ICheckInteractor : IRalmeLorLog {
	
	val IsStopped : Boolean
	
	val GPIOMediator : IGpio
	
	val controllersContainer : IControllersContainer

	/**
	 * Nullable, so callers must handle a missing board.
	 */
	val octopus : OctoBoard?
	
	val logContainer : LogContainer
	val SCAndElectricModel : SCAndElectricModel
	val IsCheckTimeOver : Boolean
	val settings : RalmeLorSettings
	
	/**
	 * Sets the flag that IsCheckTimeOver reads.
	 */
	fun SetCheckTimeOver(value : Boolean)
	
	/**
	 * Callers may pass only the dialog type, because message and specificData have defaults.
	 */
	fun ShowDialog(dialogType : DialogType, message : String = "", specificData : Any = Any()) : ClientDialog
	
	fun CloseDialogAndClearAnswer()
}
