/*
 * Supply rails; toString gives the bare voltage, e.g. V12 prints 12.
 */
package ralmeLor

enum class PowerRail(private val __Volts: String) {
    V5("5"),
    V12("12");

    override fun toString() = __Volts
}
