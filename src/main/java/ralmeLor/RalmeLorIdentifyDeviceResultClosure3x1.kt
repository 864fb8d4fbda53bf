package ralmeLor

internal object RalmeLorIdentifyDeviceResultClosure3x1 : () -> Boolean {
    override fun invoke(): Boolean = false
}
