/*
 * LED state of one port: its location and whether lit.
 */
package ralmeLor.clientDataModels

import ralmeLor.common.NameId

class Led(val Location: NameId.PortId, val IsTurnedOn: Boolean)
