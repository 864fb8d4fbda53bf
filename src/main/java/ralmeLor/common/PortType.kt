/*
 * Port kinds: SATA, USB, IDE and EXT.
 */
package ralmeLor.common

enum class PortType {
    SATA,
    USB,
    IDE,
    EXT
}
