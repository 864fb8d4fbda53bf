/*
 * Minimum read and write speeds, plus an exceptedName that defaults to null.
 */
package ralmeLor.settings

data class PortSettings(val minReadSpeed: Int, val minWriteSpeed: Int, val exceptedName: String? = null)
