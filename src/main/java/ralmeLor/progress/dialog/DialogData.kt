/*
 * A dialog to show: its type, message and type-specific data.
 */
package ralmeLor.progress.dialog

class DialogData(val Type: DialogType, val Message: String, val SpecificData: Any)
