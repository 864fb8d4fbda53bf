/*
 * GPIO side of the unit, addressed by port id: power and power faults, LEDs, current measuring,
 * the display and current meter, and the main and IDE unit states.
 */
package ralmeLor.common

import DalmeTix.GPIO.IdeUnitState
import DalmeTix.GPIO.UnitState
import gpio.display.IDisplay
import gpio.measure.ICurrentMeter
import ralmeLor.common.NameId.PortId

interface IGpio
{
    val IsWriteProtectionEnabled: Boolean
    val display: IDisplay
    val currentMeter: ICurrentMeter
    val IsLedTaskEnabled: Boolean

    fun SwitchCurrentMeasure(id: PortId, newValue: Boolean)
    fun GetMainGpioState(): UnitState
    fun GetIdeGpioState(): IdeUnitState
    fun SwitchLedTask(enable: Boolean)
    fun SetLedState(id: PortId, isTurnedOn: Boolean)
    fun GetLedState(id: PortId): Boolean
    fun GetPowerFault(id: PortId): Boolean
    fun GetPower(id: PortId): Boolean
    fun SetPower(id: PortId, power: Boolean)
    fun SwitchPowerFaultMonitoring(enable: Boolean)
}
