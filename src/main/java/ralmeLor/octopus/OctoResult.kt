package ralmeLor.octopus

/**
 * Reply of the octopus board to a single command byte.
 */
class OctoResult(val replyByte: Byte, val type: OctoResultType) {

    val isOk get() = type == OctoResultType.Ok

    val reply get() = OctoCommand.FromBits(replyByte)
}
