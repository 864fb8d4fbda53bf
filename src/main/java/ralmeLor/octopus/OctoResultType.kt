/*
 * Kind of board reply; OctoResult.isOk holds only for Ok.
 */
package ralmeLor.octopus

enum class OctoResultType {
    Ok,
    Timeout,
    Overflow,
    Invalid
}
