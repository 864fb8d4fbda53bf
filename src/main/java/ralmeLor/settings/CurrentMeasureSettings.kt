/*
 * A voltage with a minimum and a maximum value, all ints.
 */
package ralmeLor.settings

data class CurrentMeasureSettings(val voltage: Int, val minValue: Int, val maxValue: Int)
