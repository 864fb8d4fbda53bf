/*
 * Four constants, A, B, C and SC, with ordinals 0 to 3.
 */
package ralmeLor.octopus

enum class OctoCurrent {
    A,
    B,
    C,
    SC
}
