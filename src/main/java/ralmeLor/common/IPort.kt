/*
 * Defines control of one device port, covering power switching, readiness and identify calls with
 * timeouts, sector reads and writes, and copy buffers that callers allocate and then free.
 */
package ralmeLor.common

import Common.Block
import Common.Buffers.CopyBuffer
import Common.Enums.DiskResult

interface IPort
{
    val id: NameId.PortId
    val device: IDevice

    fun WaitReady(timeout: Int): DiskResult
    fun Reset()
    fun SwitchPower(value: Boolean)
    fun IdentifyDevice(timeout: Int): DiskResult

    // By default waits for a flush after writes, with a 3000 timeout.
    fun SafePowerDown(waitFlushAfterWrite: Boolean = true, timeout: Int = 3000)
    fun PowerOnAndIdentify(timeout: Int = 30000, readExtendedInfo: Boolean = false): DiskResult

    fun ReadSectors(range: Block): CopyBuffer
    fun WriteSectors(range: Block, buffer: CopyBuffer): DiskResult

    fun AllocateBuffer(): CopyBuffer
    fun FreeBuffer(buffer: CopyBuffer)
}
