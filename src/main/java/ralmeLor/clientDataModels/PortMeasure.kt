/*
 * A port's location with a boolean measure flag, for the client.
 */
package ralmeLor.clientDataModels

import ralmeLor.common.NameId

class PortMeasure(val Location: NameId.PortId, val Measure: Boolean)
