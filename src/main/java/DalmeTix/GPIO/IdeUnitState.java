/*
 * Records whether the IDE module was attached when GPIOMediator read its line.
 */
package DalmeTix.GPIO;

public class IdeUnitState {

    private final boolean __IsAttached;

    IdeUnitState(boolean isAttached) {
        __IsAttached = isAttached;
    }

    public boolean IsAttached() {
        return __IsAttached;
    }
}
