/*
 * Power state of one port, given by its location.
 */
package ralmeLor.clientDataModels

import ralmeLor.common.NameId

class PortPower(val Location: NameId.PortId, val Power: Boolean)
