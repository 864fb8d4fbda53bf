/*
 * IDisplay that forwards each call to GPIOMediator; configuring for test just clears the screen.
 */
package gpio.display

import DalmeTix.GPIO.GPIOMediator

class GpioDisplay(private val __Mediator: GPIOMediator) : IDisplay {

    override fun SwitchDisplayMonitoring(enable: Boolean) = __Mediator.SwitchDisplayMonitoring(enable)

    override fun ConfigureForTest() = Clear()

    override fun SetPosition(position: Byte) = __Mediator.DisplaySetPosition(position)

    override fun WriteBytes(bytes: ByteArray) = __Mediator.DisplayWriteBytes(bytes)

    /**
     * Row r starts at address r times 0x40, so row 1 begins at 0x40 and is overwritten with 16
     * spaces.
     */
    override fun ClearLine(row: Int) {
        SetPosition((row * ROW_ADDRESS_STEP).toByte())
        WriteText(" ".repeat(ROW_LENGTH))
    }

    override fun WriteText(text: String) = __Mediator.DisplayWriteText(text)

    override fun Clear() = __Mediator.DisplayClear()

    private companion object {
        const val ROW_ADDRESS_STEP = 0x40
        const val ROW_LENGTH = 16
    }
}
