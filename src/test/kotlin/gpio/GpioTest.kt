/*
 * Tests the GPIO mediator through the board directory named by GPIO_BOARD_DIR, where test-created
 * files such as fault2 act as inputs and the lcd file is read back. The handler set in init
 * records every power change it is told of. Teardown stops the listener, deletes the board files
 * and switches every powered index off so the next test starts unpowered.
 */
package gpio

import DalmeTix.GPIO.GPIOEventHandler
import DalmeTix.GPIO.GPIOMediator
import gpio.display.GpioDisplay
import gpio.measure.CurrentMeterImpl
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GpioTest {
    /**
     * The mediator is a single shared instance, so each test instance replaces its handler with
     * one that fills its own list.
     */
    private val mediator = GPIOMediator.Instance()
    private val board = File(System.getenv("GPIO_BOARD_DIR")).apply { mkdirs() }
    private val powerChanges = mutableListOf<Pair<Int, Boolean>>()

    init {
        mediator.SetEventHandler(object : GPIOEventHandler {
            override fun IsChannelBusy(gpioIndex: Int) = false
            override fun InIdeStateChange(ideState: Boolean) {}
            override fun OnPowerChange(gpioIndex: Int, enabled: Boolean) {
                powerChanges += gpioIndex to enabled
            }
        })
    }

    @AfterEach
    fun tearDown() {
        MainGpioListener.Stop()
        board.listFiles()?.forEach { it.delete() }
        GPIOMediator.POWERED_GPIO_INDEXES.forEach { mediator.SetPower(it, false) }
    }

    @Test
    fun powerIsSwitchedAndReported() {
        mediator.SetPower(3, true)
        // The repeated switch-on must not be reported again: the list expects one (3, true).
        mediator.SetPower(3, true)
        assertTrue(mediator.DevicePower(3))
        mediator.SetPower(3, false)
        assertEquals(false, mediator.DevicePower(3))
        assertEquals(listOf(3 to true, 3 to false), powerChanges)
    }

    @Test
    fun powerFaultSwitchesPortOff() {
        mediator.SetPower(2, true)
        // The fault file raises a power fault on port 2.
        File(board, "fault2").createNewFile()
        assertTrue(mediator.DevicePowerFault(2))
        MainGpioListener.Start()
        // The listener needs time to see the fault; it then switches the port off and clears the
        // fault, giving one off event.
        Thread.sleep(500)
        assertEquals(false, mediator.DevicePower(2))
        assertEquals(false, mediator.DevicePowerFault(2))
        assertEquals(listOf(2 to true, 2 to false), powerChanges)
    }

    @Test
    fun currentIsDrawnOnlyWhilePowered() = runBlocking {
        mediator.SetPower(1, true)
        val powered = CurrentMeterImpl.MeasurePortAsync(1, 20, 2000)!!.await()
        mediator.SetPower(1, false)
        val unpowered = CurrentMeterImpl.MeasurePortAsync(1, 20, 2000)!!.await()
        // Powered samples must average 500 on the 5 V line and 550 on the 12 V line, within 0.01.
        assertEquals(500.0, powered.map { it.I5 }.average(), 0.01)
        assertEquals(550.0, powered.map { it.I12 }.average(), 0.01)
        // isNotEmpty keeps all() from passing on an empty sample list.
        assertTrue(unpowered.isNotEmpty() && unpowered.all { it.I5 == 0.0 && it.I12 == 0.0 })
    }

    @Test
    fun textIsShownOnDisplay() {
        val display = GpioDisplay(mediator)
        display.Clear()
        display.WriteText("Starting")
        // 0x40 is the start of the second row.
        display.SetPosition(0x40)
        display.WriteText("a longer second row")
        // Clearing row 1 removes the tail of the longer text, so the shorter address is padded
        // with spaces to 16 characters like the first row.
        display.ClearLine(1)
        display.SetPosition(0x40)
        display.WriteText("10.0.0.188")
        assertEquals("Starting        \n10.0.0.188      \n", File(board, "lcd").readText())
    }
}
