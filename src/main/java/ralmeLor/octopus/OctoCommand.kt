package ralmeLor.octopus

import common.CheckBit
import kotlin.experimental.and
import kotlin.experimental.or
import ralmeLor.PowerRail
import ralmeLor.common.NameId

/**
 * Single-byte octopus board command.
 */

class OctoCommand private constructor(val bits: Byte) {

    /**
     * Checks bit 7 of the command byte.
     * ret = true if octopus board is in overcurrent protection state.
     */
    val IsFanOvercurrentProtection get() = bits.CheckBit(7)

    /**
     * Validates the reply for this command; bit 7 is ignored.
     */
    fun Validate(reply: OctoCommand) =
            (bits and 0b0111_1111.toByte()) == (reply.bits and 0b0111_1111.toByte())

    // Builder for hdd port power commands.

    class BuilderRail(private val bits: Byte, private val port: NameId.PortId) {

        fun Power(rail: PowerRail) =
                when (rail) {
                    PowerRail.V5 -> OctoCommand(bits or ToMask(port))
                    PowerRail.V12 -> OctoCommand(bits or (ToMask(port) + 1).toByte())
                }
    }

    class BuilderPort(private val bits: Byte) {
        fun Port(port: NameId.PortId) = BuilderRail(bits, port)

        fun Fan() = OctoCommand(bits or 0b0001_1011.toByte())
    }

    companion object {
        val clearState = OctoCommand(0x00)
        val allPorts = OctoCommand(0b0001_1100)

        fun FromBits(bits: Byte) = OctoCommand(bits)

        fun Current(current: OctoCurrent) =
                BuilderPort(when(current) {
                    OctoCurrent.A -> 0b000_00000
                    OctoCurrent.B -> 0b001_00000
                    OctoCurrent.C -> 0b010_00000
                    OctoCurrent.SC -> 0b011_00000
                })

        fun ShortCircuit() = OctoCommand.Current(OctoCurrent.SC)
    }
}
