/*
 * Waiting flag with message; Default means not waiting, no message.
 */
package ralmeLor.clientDataModels

data class SCAndElectricWaitStatus(val IsWaiting: Boolean, val Message: String) {
    companion object {
        val Default = SCAndElectricWaitStatus(false, "")
    }
}
