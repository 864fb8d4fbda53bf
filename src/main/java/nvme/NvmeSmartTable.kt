/*
 * Parses a SMART table buffer into private counters and temperatures at construction. Each field
 * is read once, in declaration order. The absolute reads reach byte 231, so a buffer whose limit
 * is below 232 makes the constructor throw IndexOutOfBoundsException.
 */
package nvme

import common.getByte
import common.getUShort
import common.uLong
import java.nio.ByteBuffer

class NvmeSmartTable(buffer: ByteBuffer) {
    /**
     * These five reads pass no offset, so they depend on the buffer's state and on running in this
     * order; after them the code switches to fixed offsets starting at 32.
     */
    private val __CriticalWarning: UByte = buffer.getByte()
    private val __Temperature: UShort = buffer.getUShort()
    private val __AvailableSpaceInPercentage: UByte = buffer.getByte()
    private val __AvailableSpareThreshold: UByte = buffer.getByte()
    private val __PercentageUsed: UByte = buffer.getByte()
    /**
     * Counters sit 16 bytes apart from offset 32 to 176, and uLong reads each one from its field's
     * starting offset.
     */
    private val __DataUnitsReadInThousands: ULong = buffer.uLong(32)
    private val __DataUnitsWrittenInThousands: ULong = buffer.uLong(48)
    private val __HostReadCommands: ULong = buffer.uLong(64)
    private val __HostWriteCommands: ULong = buffer.uLong(80)
    private val __ControllerBusyTime: ULong = buffer.uLong(96)
    private val __PowerCycles: ULong = buffer.uLong(112)
    private val __PowerOnHours: ULong = buffer.uLong(128)
    private val __UnsafeShutdowns: ULong = buffer.uLong(144)
    private val __MediaAndDataIntegrityErrors: ULong = buffer.uLong(160)
    private val __NumberOfErrorInformationLogEntries: ULong = buffer.uLong(176)
    private val __WarningCompositeTemperatureTime : UInt = buffer.getInt(192).toUInt()
    private val __CriticalCompositeTemperatureTime  : UInt = buffer.getInt(196).toUInt()
    /**
     * Eight contiguous 2-byte sensor readings at offsets 200 through 214, widened to unsigned.
     */
    private val __TemperatureSensor1 : UShort = buffer.getShort(200).toUShort()
    private val __TemperatureSensor2 : UShort = buffer.getShort(202).toUShort()
    private val __TemperatureSensor3 : UShort = buffer.getShort(204).toUShort()
    private val __TemperatureSensor4 : UShort = buffer.getShort(206).toUShort()
    private val __TemperatureSensor5 : UShort = buffer.getShort(208).toUShort()
    private val __TemperatureSensor6 : UShort = buffer.getShort(210).toUShort()
    private val __TemperatureSensor7 : UShort = buffer.getShort(212).toUShort()
    private val __TemperatureSensor8 : UShort = buffer.getShort(214).toUShort()
    /**
     * Four consecutive 4-byte values from 216 to 228; the last one ends at byte 231.
     */
    private val __ThermalManagementTemperature1TransitionCount  : UInt = buffer.getInt(216).toUInt()
    private val __ThermalManagementTemperature2TransitionCount  : UInt = buffer.getInt(220).toUInt()
    private val __TotalTimeForThermalManagementTemperature1  : UInt = buffer.getInt(224).toUInt()
    private val __TotalTimeForThermalManagementTemperature2  : UInt = buffer.getInt(228).toUInt()
}
