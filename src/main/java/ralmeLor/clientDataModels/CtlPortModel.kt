/*
 * Port snapshot: power and fault flags are read from the GPIO once, when the model is built.
 */
package ralmeLor.clientDataModels

import ralmeLor.common.IGpio
import ralmeLor.common.NameId

class CtlPortModel(location: NameId.PortId, gpio: IGpio) : CtlPortModelBase(location, gpio.GetMainGpioState(), gpio.currentMeter)
{
    override val power = gpio.GetPower(location)
    override val IsPowerFault = gpio.GetPowerFault(location)
}
