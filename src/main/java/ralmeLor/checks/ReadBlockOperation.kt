/*
 * Reads a block's sectors through a port and returns the buffer's disk result, freeing the buffer
 * before returning.
 */
package ralmeLor.checks

import Common.Block
import Common.Enums.DiskResult
import ralmeLor.common.IPort

internal object ReadBlockOperation : (IPort, Block) -> DiskResult {

    override fun invoke(portToRead: IPort, block: Block): DiskResult {
        val buffer = portToRead.ReadSectors(block)
        val result = buffer.DiskResult()
        portToRead.FreeBuffer(buffer)
        return result
    }

}
