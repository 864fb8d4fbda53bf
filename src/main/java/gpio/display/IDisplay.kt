package gpio.display

/**
 * The unit's 2x16 character display; a position is a display address, rows start at 0x00 and 0x40
 */
interface IDisplay {
    fun SwitchDisplayMonitoring(enable: Boolean)
    fun ConfigureForTest()
    fun SetPosition(position: Byte)
    fun WriteBytes(bytes: ByteArray)
    fun ClearLine(row: Int)
    fun WriteText(text: String)
    fun Clear()
}
