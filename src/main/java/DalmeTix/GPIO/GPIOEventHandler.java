/*
 * Callbacks that GPIOMediator uses to query busy channels and to report IDE-attach and power
 * changes.
 */
package DalmeTix.GPIO;

public interface GPIOEventHandler {

    boolean IsChannelBusy(int gpioIndex);

    void InIdeStateChange(boolean ideState);

    void OnPowerChange(int gpioIndex, boolean enabled);
}
