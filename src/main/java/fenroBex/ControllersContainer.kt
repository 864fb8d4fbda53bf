/*
 * Lists each channel of every controller as a Port, in controller order, and finds a port by id,
 * giving null when none matches.
 */
package fenroBex

import DalmeTix.ATAController

import ralmeLor.common.IControllersContainer
import ralmeLor.common.IPort
import ralmeLor.common.NameId

class ControllersContainer(controllers: Array<ATAController>) : IControllersContainer {

	override val Ports: List<Port> = controllers.flatMap { it.Channels() }.map { Port(it) }

	override fun GetPort(id: NameId.PortId): IPort? = Ports.firstOrNull { it.id == id }
}
