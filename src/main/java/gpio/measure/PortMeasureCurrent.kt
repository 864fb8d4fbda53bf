/*
 * Holds two Double readings as an immutable value with generated equality and copy.
 */
package gpio.measure

data class PortMeasureCurrent(
    val I12: Double,
    val I5: Double
)
