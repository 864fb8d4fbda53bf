/*
 * Singleton listener watching only the IDE GPIO index.
 */
package gpio

import DalmeTix.GPIO.GPIOMediator

object IdeGpioListener : GpioListener(listOf(GPIOMediator.IDE_GPIO_INDEX))
