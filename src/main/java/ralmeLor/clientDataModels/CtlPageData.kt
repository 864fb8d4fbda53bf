/*
 * One port model per known port, ordered by GPIO index.
 */
package ralmeLor.clientDataModels

import ralmeLor.common.IGpio
import ralmeLor.common.NameId

class CtlPageData(gpio: IGpio) {
    val Ports = NameId.PortId.getPorts().sortedBy { it.GPIOIndex }.map { CtlPortModel(it, gpio) }
}
