/*
 * Records, as read by GPIOMediator.UnitState, the write-protect and IP-reset inputs plus each
 * operation LED.
 */
package DalmeTix.GPIO;

public class UnitState {

    private final boolean __IsWriteProtectionEnabled;
    private final boolean __IpResetButtonState;
    private final boolean[] __LedStates;

    UnitState(boolean isWriteProtectionEnabled, boolean ipResetButtonState, boolean[] ledStates) {
        __IsWriteProtectionEnabled = isWriteProtectionEnabled;
        __IpResetButtonState = ipResetButtonState;
        __LedStates = ledStates;
    }

    public boolean isWriteProtectionEnabled() {
        return __IsWriteProtectionEnabled;
    }

    public boolean GetIpResetButtonState() {
        return __IpResetButtonState;
    }

    public boolean GetLedState(int gpioIndex) {
        // Valid indexes are 0 to 9, the size GPIOMediator fills; any other index throws
        // ArrayIndexOutOfBoundsException.
        return __LedStates[gpioIndex];
    }
}
