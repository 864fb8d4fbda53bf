/*
 * Drives the unit's GPIO hardware through Native as a process-wide singleton: per-port power and
 * power-fault lines, operation LEDs, the write-protect and IP-reset inputs, current measurement,
 * the character display and the beeper. A per-port line is found by adding the port's GPIO index
 * to a line base. Index 8 (IDE) goes to the non-main native bank, and every other index uses the
 * main bank. StartMainTasks launches a daemon loop that reports IDE attach changes, mirrors each
 * channel's busy state onto its LED and refreshes the host name and IP on the display, all through
 * the handler set with SetEventHandler.
 */
package DalmeTix.GPIO;

import Common.Helper;
import Communication.NetworkHelper;

import gpio.IdeGpioListener;
import gpio.MainGpioListener;
import gpio.measure.CurrentMeterImpl;

import java.nio.charset.StandardCharsets;

public class GPIOMediator {

    public static final int IDE_GPIO_INDEX = 8;
    private static final int GPIO_INDEX_COUNT = 10;
    /**
     * Indexes 0 to 5 and the IDE index carry power; 6, 7 and 9 are not in this list, so
     * CalibrateCurrentMeter skips them.
     */
    public static final int[] POWERED_GPIO_INDEXES = {0, 1, 2, 3, 4, 5, IDE_GPIO_INDEX};

    private static final int LINE_POWER = 0;
    private static final int LINE_POWER_FAULT = 16;
    private static final int LINE_OPERATION_LED = 32;
    private static final int LINE_WRITE_PROTECT = 48;
    private static final int LINE_IP_RESET = 49;
    private static final int LINE_IDE_MODULE = 50;

    private static final byte DISPLAY_CLEAR = 0x01;
    private static final byte DISPLAY_SET_ADDRESS = (byte) 0x80;
    private static final byte DISPLAY_SECOND_ROW = 0x40;
    /**
     * Left-justifies and pads each row to 16 characters so that shorter text overwrites what was
     * shown before; longer text is not cut.
     */
    private static final String DISPLAY_ROW_FORMAT = "%-16s";

    private static final int MAIN_TASKS_PERIOD_MS = 100;
    private static final long MONITORING_PERIOD_MS = 5000;

    private static final GPIOMediator __Instance = new GPIOMediator();

    private volatile GPIOEventHandler __EventHandler;
    private volatile boolean __IsLedTaskEnabled = true;
    private volatile boolean __IsDisplayMonitoringEnabled;
    private volatile long __NextMonitoringTime;

    public static GPIOMediator Instance() {
        return __Instance;
    }

    public static boolean IsMainGpioIndex(int gpioIndex) {
        return gpioIndex != IDE_GPIO_INDEX;
    }

    public void SetEventHandler(GPIOEventHandler eventHandler) {
        __EventHandler = eventHandler;
    }

    public UnitState UnitState() {
        // Reads all ten LED lines, indexes 0 to 9, into a fresh snapshot array.
        boolean[] ledStates = new boolean[GPIO_INDEX_COUNT];
        for (int gpioIndex = 0; gpioIndex < GPIO_INDEX_COUNT; gpioIndex++)
            ledStates[gpioIndex] = GetOperationLed(gpioIndex);

        return new UnitState(Native.GetLine(true, LINE_WRITE_PROTECT), Native.GetLine(true, LINE_IP_RESET), ledStates);
    }

    public IdeUnitState IdeUnitState() {
        return new IdeUnitState(Native.GetLine(true, LINE_IDE_MODULE));
    }

    public boolean IsWriteProtectedSource() {
        return Native.GetLine(true, LINE_WRITE_PROTECT);
    }

    public void SwitchLedTask(boolean enable) {
        __IsLedTaskEnabled = enable;
    }

    public boolean IsLedTaskEnabled() {
        return __IsLedTaskEnabled;
    }

    public void SetOperationLed(int gpioIndex, boolean isTurnedOn) {
        // LED lines are always addressed on the main bank, even for the IDE index.
        Native.SetLine(true, LINE_OPERATION_LED + gpioIndex, isTurnedOn);
    }

    public boolean GetOperationLed(int gpioIndex) {
        return Native.GetLine(true, LINE_OPERATION_LED + gpioIndex);
    }

    public boolean DevicePowerFault(int gpioIndex) {
        return Native.GetLine(IsMainGpioIndex(gpioIndex), LINE_POWER_FAULT + gpioIndex);
    }

    public boolean DevicePower(int gpioIndex) {
        return Native.GetLine(IsMainGpioIndex(gpioIndex), LINE_POWER + gpioIndex);
    }

    public void SetPower(int gpioIndex, boolean power) {
        // Checking and setting under the lock means that when two threads request the same state
        // it is applied once; an unchanged state returns without notifying.
        synchronized (this) {
            if (DevicePower(gpioIndex) == power)
                return;

            Native.SetLine(IsMainGpioIndex(gpioIndex), LINE_POWER + gpioIndex, power);
        }

        // The handler is read once into a local so that a concurrent SetEventHandler cannot null
        // it between the check and the call; the call runs outside the lock.
        GPIOEventHandler eventHandler = __EventHandler;
        if (eventHandler != null)
            eventHandler.OnPowerChange(gpioIndex, power);
    }

    public void Beep(byte[] sound) {
        Native.Beep(sound);
    }

    public boolean SelectCurrentMeasure(int gpioIndex, int interval) {
        return Native.SelectMeasure(IsMainGpioIndex(gpioIndex), gpioIndex, interval);
    }

    public boolean SendStartMeasure(boolean isMain) {
        return Native.SwitchMeasure(isMain, true);
    }

    public void SendStopMeasure(boolean isMain) {
        Native.SwitchMeasure(isMain, false);
    }

    public int ReadMeasure(boolean isMain, byte[] buffer) {
        return Native.ReadMeasure(isMain, buffer);
    }

    public void CalibrateCurrentMeter() {
        for (int gpioIndex : POWERED_GPIO_INDEXES)
            CurrentMeterImpl.INSTANCE.CalibratePort(gpioIndex);
    }

    public void DisplayClear() {
        Native.DisplayCommand(DISPLAY_CLEAR);
    }

    public void DisplaySetPosition(byte position) {
        // The position is ORed into the set-address command, so row 1 starts at 0x80 and row 2 at
        // 0x80 | 0x40 = 0xC0.
        Native.DisplayCommand((byte) (DISPLAY_SET_ADDRESS | position));
    }

    public void DisplayWriteBytes(byte[] bytes) {
        Native.DisplayData(bytes);
    }

    public void DisplayWriteText(String text) {
        DisplayWriteBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Switches the normal screen (host name and IP address) on or off
     */
    public void SwitchDisplayMonitoring(boolean enable) {
        // Resetting the due time to 0 makes the loop redraw on its next pass instead of waiting
        // out the five-second period.
        __NextMonitoringTime = 0;
        __IsDisplayMonitoringEnabled = enable;
    }

    /**
     * Starts the power-fault listeners and the task that follows the IDE module, lights the operation LEDs of busy
     * channels and keeps the normal screen on the display
     */
    public void StartMainTasks() {
        MainGpioListener.INSTANCE.Start();
        IdeGpioListener.INSTANCE.Start();
        SwitchDisplayMonitoring(true);

        Thread mainTasks = new Thread(this::RunMainTasks, "GPIO main tasks");
        // As a daemon, this thread does not keep the JVM running on its own.
        mainTasks.setDaemon(true);
        mainTasks.start();
    }

    private void RunMainTasks() {
        // The first reading becomes the baseline, so an IDE module that is present at startup is
        // not reported as a change.
        boolean ideState = IdeUnitState().IsAttached();

        while (true) {
            GPIOEventHandler eventHandler = __EventHandler;

            boolean newIdeState = IdeUnitState().IsAttached();
            // While no handler is set the baseline is not updated, so a change that happened in
            // the meantime is reported once a handler appears.
            if (newIdeState != ideState && eventHandler != null) {
                ideState = newIdeState;
                eventHandler.InIdeStateChange(ideState);
            }

            if (__IsLedTaskEnabled && eventHandler != null)
                for (int gpioIndex = 0; gpioIndex < GPIO_INDEX_COUNT; gpioIndex++)
                    SetOperationLed(gpioIndex, eventHandler.IsChannelBusy(gpioIndex));

            // With a 100 ms loop and a 5000 ms period, the screen is rewritten about every
            // fiftieth pass.
            if (__IsDisplayMonitoringEnabled && System.currentTimeMillis() >= __NextMonitoringTime) {
                __NextMonitoringTime = System.currentTimeMillis() + MONITORING_PERIOD_MS;
                String hostName = String.format(DISPLAY_ROW_FORMAT, NetworkHelper.GetHostName().trim());
                String ip = String.format(DISPLAY_ROW_FORMAT, NetworkHelper.GetIP());
                DisplaySetPosition((byte) 0);
                DisplayWriteText(hostName);
                DisplaySetPosition(DISPLAY_SECOND_ROW);
                DisplayWriteText(ip);
            }

            Helper.ThreadSleep(MAIN_TASKS_PERIOD_MS);
        }
    }
}
