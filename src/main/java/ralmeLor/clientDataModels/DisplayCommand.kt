/*
 * Pairs a row number with its text; equality compares both.
 */
package ralmeLor.clientDataModels

data class DisplayCommand(val Row: Int, val Text: String)
