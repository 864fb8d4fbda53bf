/*
 * Runs an interactive display test in two passes, first on a light and then on a dark background.
 * Each pass asks the operator a yes/no question while a coroutine animates one contrasting cell
 * across two 16-cell rows. Display monitoring is switched off and the display is configured for
 * testing before the passes, then switched back on after them. Each pass shows the dialog, starts
 * the animation, awaits the answer and turns it into a result.
 */
package ralmeLor.checks

import Common.Helper
import coroutines.IOContext
import gpio.display.IDisplay
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

@DelicateCoroutinesApi
suspend fun DisplayCheck(interactor: ICheckInteractor): CheckResult
{
    // Monitoring stays off for both passes, and every return path below switches it back on,
    // including an early failure or stop from the light pass.
    interactor.GPIOMediator.display.SwitchDisplayMonitoring(false)
    interactor.GPIOMediator.display.ConfigureForTest()

    val lightBackgroundResult = DisplayCheck(interactor, "LightBackgroundCheck", isBackgroundDark = false)
    if (lightBackgroundResult != CheckResult.Success)
    {
        interactor.GPIOMediator.display.SwitchDisplayMonitoring(true)
        return lightBackgroundResult
    }
    // Pauses 1.5 s between passes, and any non-Success light result, including Stopped, skips the
    // dark pass.
    Helper.ThreadSleep(1500)
    val darkBackgroundResult = DisplayCheck(interactor, "DarkBackgroundCheck", isBackgroundDark = true)
    interactor.GPIOMediator.display.SwitchDisplayMonitoring(true)

    return darkBackgroundResult
}

@DelicateCoroutinesApi
private suspend fun DisplayCheck(interactor: ICheckInteractor, titleKey: String, isBackgroundDark: Boolean) : CheckResult
{
    // answer is the Deferred that completes when the operator clicks a button; it is passed to the
    // animation as its stop signal and awaited below.
    val interactionResultAsync = interactor.ShowDialog(DialogType.Question, GetString(titleKey + "Msg"))
    val interactionResult = interactionResultAsync.answer

    if (interactor.IsStopped)
        return CheckResult.Stopped

    // The animation runs concurrently on GlobalScope with IOContext and ends on its own once the
    // answer completes or the interactor stops.
    GlobalScope.launch (IOContext)
    {
        StartRectMove(interactor, interactionResult, isBackgroundDark)
    }

    val answer = interactionResult.await()
    return ProcessAnswer(interactor, answer, titleKey)
}

private fun ProcessAnswer(interactor: ICheckInteractor, answer: DialogAnswer, titleKey: String): CheckResult
{
    // Only the Yes button counts as success, and any other clicked button is logged as a failure.
    return if (answer.clickedButton == DialogButton.Yes)
    {
        interactor.LogInfo(titleKey, GetString("Passed"))
        CheckResult.Success
    }
    else
    {
        interactor.LogError(titleKey, GetString("Failed"))
        CheckResult.Error
    }
}

private suspend fun StartRectMove(interactor: ICheckInteractor, answer: Deferred<DialogAnswer>, isBackgroundDark: Boolean)
{
    val sleepMs: Long = 200
    var spacePosition = 0
    while (true)
    {
        if (interactor.IsStopped)
            break
        
        if (answer.isCompleted)
            break
        
        WriteTestString(interactor.GPIOMediator.display, spacePosition, isBackgroundDark)
        // Cycles through 0..31 over both rows, so after 31 the position wraps back to 0.
        spacePosition = (spacePosition + 1) % 32 // two lines of 16 cells

        delay(sleepMs)
    }
}

private fun WriteTestString(display: IDisplay, spacePosition: Int, isBackgroundDark: Boolean)
{
    val columns = CreateTestString(spacePosition, isBackgroundDark)

    display.SetPosition( 0)
    display.WriteBytes( columns[0])

    // Address 0x40 is where the bottom row is written, while the top row starts at 0.
    display.SetPosition(0x40.toByte())
    display.WriteBytes( columns[1])
}

private fun CreateTestString(spacePosition: Int, isBackgroundDark: Boolean): List<ByteArray>
{
    val length = 16

    var topRow = ByteArray(length)
    var bottomRow = ByteArray(length)

    for (i in 0 ..31)
    {
        val bytes = if (i < length) topRow else bottomRow

        // Cells 0–15 go to the top row and 16–31 to the bottom. The cell at spacePosition gets
        // 0x20 and the rest get 0xFF, and a dark background inverts this. For example,
        // spacePosition 17 on a light background sets bottomRow[1] to 0x20 and every other cell to
        // 0xFF.
        bytes[i.rem(length)] = if ((i == spacePosition) xor isBackgroundDark)
            0x20
        else
            0xFF.toByte()
    }

    return listOf(topRow, bottomRow)
}
