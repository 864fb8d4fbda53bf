/*
 * Declares a contract for asynchronous current measurement on GPIO ports, with a stop call and two
 * averages.
 */
package gpio.measure

import kotlinx.coroutines.Deferred

interface ICurrentMeter {
    var currentGpioIndexForMeasure: Int?
    fun StopMeasure()
    /**
     * The result is nullable, so callers must check for null before awaiting the list.
     */
    fun MeasurePortAsync(gpioIndex: Int, count: Int, timeout: Int): Deferred<List<PortMeasureCurrent>>?
    fun IsMeasureEnabled(gpioIndex: Int): Boolean
    val averageI5: Double
    val averageI12: Double
}
