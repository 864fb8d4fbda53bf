package ralmeLor.octopus

import ralmeLor.common.NameId

/**
 * Port bits of an octopus power command: the 5 V code of a port, its 12 V code is the next one.
 * Codes start at 2 so that no port command equals the clear command.
 */
fun ToMask(port: NameId.PortId): Byte = ((port.GPIOIndex + 1) * 2).toByte()
