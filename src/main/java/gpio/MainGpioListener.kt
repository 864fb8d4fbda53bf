/*
 * Singleton listener over the powered GPIO indexes that GPIOMediator counts as main.
 */
package gpio

import DalmeTix.GPIO.GPIOMediator

object MainGpioListener : GpioListener(GPIOMediator.POWERED_GPIO_INDEXES.filter { GPIOMediator.IsMainGpioIndex(it) })
