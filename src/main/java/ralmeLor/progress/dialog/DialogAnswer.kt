/*
 * A dialog reply: the clicked button and a type-specific result.
 */
package ralmeLor.progress.dialog

class DialogAnswer(val clickedButton: DialogButton, val specificResult: Any)
