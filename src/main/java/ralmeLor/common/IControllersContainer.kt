/*
 * Ports of the unit's controllers, with lookup by port id.
 */
package ralmeLor.common

interface IControllersContainer
{
    val Ports: Iterable<IPort>

    fun GetPort(id: NameId.PortId): IPort?
}
