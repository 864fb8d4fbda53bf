/*
 * Buttons an operator can press in a check dialog.
 */
package ralmeLor.progress.dialog

enum class DialogButton {
    Yes,
    No,
    Repeat,
    StopCheck
}
