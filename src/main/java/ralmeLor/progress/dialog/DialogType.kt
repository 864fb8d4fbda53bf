/*
 * Enumerates thirteen dialog kinds; each value's ordinal follows its declared position.
 */
package ralmeLor.progress.dialog

enum class DialogType {
    Info,
    InfoWithStopButton,
    Question,
    OperationLEDs,
    QuestionWithRepeat,
    PortsSelection,
    TabletConnection,
    ScAndElectric,
    SubLogInfo,
    DoneFail,
    TabletScreen,
    CpuStressTest,
    CloseSubLog
}
