/*
 * Snapshots a port's source flag, current-measurement enablement and operation LED state at
 * construction, reading the last two by the port's GPIO index; subclasses supply power and fault.
 */
package ralmeLor.clientDataModels

import DalmeTix.GPIO.UnitState
import gpio.measure.ICurrentMeter
import ralmeLor.common.NameId

abstract class CtlPortModelBase(val Location: NameId.PortId, mainGpioState: UnitState, currentMeter: ICurrentMeter)
{
    val IsSource: Boolean

    abstract val power: Boolean
    val IsMeasureEnabled: Boolean
    val IsOperationLedOn: Boolean
    abstract val IsPowerFault: Boolean

    /**
     * These values are fixed once read and never refreshed.
     */
    init
    {
        IsSource = Location.IsSource
        IsMeasureEnabled = currentMeter.IsMeasureEnabled(Location.GPIOIndex)
        IsOperationLedOn = mainGpioState.GetLedState(Location.GPIOIndex)
    }
}
