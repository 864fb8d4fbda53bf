/*
 * Request to read one sector, by number, on a port.
 */
package ralmeLor.clientDataModels

import ralmeLor.common.NameId

class ReadSectorModel(val PortId: NameId.PortId, val SectorNumber: Long)
