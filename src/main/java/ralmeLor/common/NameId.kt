/*
 * Provides identifiers for ports and devices, where equality, hashing and the string form all come
 * from one representation string fixed at construction. PortId is a closed set of singleton ports,
 * found by reflection and looked up by ids such as "sata1". DeviceId joins model, serial and
 * firmware with escaped underscores and can split them back. Parsing goes through
 * NameIdCompanion.fromString, which runs IsValidId before fromStringInternal. The top-level
 * companion tries port ids first and falls back to device ids.
 */
package ralmeLor.common

import DalmeTix.AHCI.AHCIChannel
import DalmeTix.ATAChannel
import DalmeTix.ExtensionControllerBase
import DalmeTix.IDEBridge.IDEBridgeChannel
import DalmeTix.USB.USBChannel
import java.util.Locale
import kotlin.reflect.KClass

sealed class NameId constructor(protected val __Representation: String) {
    sealed class PortId constructor(
            val Type: PortType,
            val PortNumber: Int,
            val GPIOIndex: Int,
            val IsPowerSupported: Boolean,
            val IsSource: Boolean)
        : NameId(formatId(Type, PortNumber)) {
        companion object : NameIdCompanion<PortId>() {
            private const val PortIdPattern: String = "%s%d"
            /**
             * Built once, on first use, from object subclasses only (mapNotNull skips classes
             * without an object instance). Each port is keyed by its representation, so SATA1 is
             * stored under "sata1".
             */
            private val __PhysicalPortsMap: Map<String, PortId> by lazy {
                // Collects all sealed subclasses, including those of nested sealed classes
                fun KClass<out PortId>.sealedSubclassesRecursive(): List<KClass<out PortId>> =
                        sealedSubclasses.toList() + sealedSubclasses.flatMap { it.sealedSubclassesRecursive() }

                NameId.PortId::class.sealedSubclassesRecursive()
                        .mapNotNull { it.objectInstance }.map { Pair(it.toString(), it) }.toMap()
            }

            /**
             * With the objects below, these are SATA1 to SATA6 and IDE.
             */
            fun getPowerSupported(): List<PortId> {
                return __PhysicalPortsMap.values.filter { it.IsPowerSupported }
            }
            fun getPorts(): Iterable<PortId> {
                return __PhysicalPortsMap.values
            }

            override fun IsValidId(id: String): Boolean {
                return __PhysicalPortsMap.containsKey(id)
            }

            override fun fromStringInternal(str: String): PortId {
                return __PhysicalPortsMap[str] ?: throw IllegalArgumentException("No such port: ($str)")
            }

            private fun formatId(type: PortType, number: Int): String {
                return String.format(PortIdPattern, type.toString().lowercase(Locale.getDefault()), number)
            }

            /**
             * AHCI channels match on GPIOIndex. USB channels map their zero-based Index to the
             * one-based PortNumber, so Index 1 gives USB2. If no port matches, first() throws
             * NoSuchElementException.
             */
            fun FromATAChannel(channel: ATAChannel): PortId {
                return when (channel) {
                    is AHCIChannel -> getPorts().first { it.GPIOIndex == channel.GPIOIndex() }
                    is USBChannel -> getPorts().filter { it.Type == PortType.USB }.first { it.PortNumber == channel.Index() + 1 }
                    is IDEBridgeChannel -> IDE
                    else -> when (channel.Controller()) {
                        is ExtensionControllerBase -> EXT
                        else -> throw UnsupportedOperationException("Cannot creeate PortId for channel: $channel")
                    }
                }
            }
        }

        /**
         * SATA ports get a role instead of their type, so SATA2 shows as "SOURCE 2" and SATA5 as
         * "TARGET 5". IDE and EXT show no number.
         */
        fun ToStringUI(): String {
            val title = when {
                Type == PortType.SATA && IsSource -> "SOURCE"
                Type == PortType.SATA && !IsSource -> "TARGET"
                else -> Type.toString().uppercase()
            }
            return when (Type) {
                PortType.IDE,
                PortType.EXT -> title
                else -> "$title $PortNumber"
            }
        }

        object SATA1 : PortId(PortType.SATA, 1, 0, true, true)    //0
        object SATA2 : PortId(PortType.SATA, 2, 1, true, true)    //1
        object SATA3 : PortId(PortType.SATA, 3, 2, true, true)    //2

        /**
         * These SATA ports have IsSource false, so ToStringUI labels them TARGET.
         */
        object SATA4 : PortId(PortType.SATA, 4, 3, true, false)   //3
        object SATA5 : PortId(PortType.SATA, 5, 4, true, false)   //4
        object SATA6 : PortId(PortType.SATA, 6, 5, true, false)   //5
        object USB1 : PortId(PortType.USB, 1, 6, false, true)     //6
        object USB2 : PortId(PortType.USB, 2, 7, false, false)    //7

        //source
        object IDE : PortId(PortType.IDE, 1, 8, true, true)      //8
        object EXT : PortId(PortType.EXT, 1, 9, false, true)
    }

    class DeviceId constructor(val Model: String, val Serial: String, val Firmware: String)
        : NameId(formatId(Model, Serial, Firmware)) {
        companion object : NameIdCompanion<DeviceId>() {
            const val SEPARATOR: Char = '_'
            const val DiskIdPattern: String = "%s_%s_%s"
            /**
             * Blank trailing fields are dropped after trimming. DeviceId("unknown", "", "")
             * becomes "unknown__" and then "unknown".
             */
            private fun formatId(model: String, serial: String, firmware: String): String {
                val s = String.format(DiskIdPattern, escape(model), escape(serial), escape(firmware))
                return s.trim().trimEnd(SEPARATOR)
            }

            // A separator inside a field is written as %5F (and % as %25), so the id splits back into its fields
            private fun escape(field: String) = field.replace("%", "%25").replace(SEPARATOR.toString(), "%5F")
            /**
             * Replacements run in the reverse order of escape. For example, "%5F" is escaped to
             * "%255F" and unescapes back to "%5F", not to "_".
             */
            private fun unescape(part: String) = part.replace("%5F", SEPARATOR.toString()).replace("%25", "%")

            /**
             * split always yields at least one part, even for an empty string. Any id therefore
             * passes this check.
             */
            override fun IsValidId(id: String): Boolean {
                if (id != UNKNOWN_DEVICE_NAME_ID.toString()) {
                    val parts = id.split(SEPARATOR)
                    if (parts.size < 1)
                        return false
                }
                return true
            }

            /**
             * Missing fields are padded with "". "unknown" parses to ("unknown", "", ""), which
             * equals UNKNOWN_DEVICE_NAME_ID. Parts past the third are ignored by the
             * destructuring.
             */
            override fun fromStringInternal(str: String): DeviceId {
                val splitArray = str.split(SEPARATOR).map { unescape(it) }.toMutableList()
                while (splitArray.size < 3)
                    repeat(3 - splitArray.size) { splitArray.add("") }
                val (model, serial, firmware) = splitArray
                return NameId.DeviceId(model, serial, firmware)
            }
        }
    }

    companion object : NameIdCompanion<NameId>() {
        val UNKNOWN_DEVICE_NAME_ID: DeviceId = DeviceId("unknown", "", "")

        override fun IsValidId(id: String): Boolean {
            return PortId.IsValidId(id) || DeviceId.IsValidId(id)
        }

        /**
         * Because ports are checked first, "usb1" yields the USB1 object. Any other string becomes
         * a DeviceId.
         */
        override fun fromStringInternal(str: String): NameId {
            return when {
                PortId.IsValidId(str) -> PortId.fromString(str)
                else -> DeviceId.fromString(str)
            }
        }
    }

    override fun toString(): String {
        return this.__Representation
    }

    /**
     * Only the representation is compared, so two separately built DeviceIds with the same fields
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is NameId) this.__Representation == other.__Representation
        else false
    }

    /**
     * Hashes the same string that equals compares, which keeps HashMap and HashSet lookups
     * consistent with equality.
     */
    override fun hashCode(): Int {
        return this.__Representation.hashCode()
    }
}
