/*
 * Start launches one coroutine in GlobalScope on the IO dispatcher that checks every listed GPIO
 * index each 100 ms, powers off those reporting a fault and logs each one. Start and Stop are
 * synchronized, so a second Start while a job exists does nothing, and Stop cancels and forgets
 * the job so that Start can launch anew.
 */
package gpio

import Common.TalvodorLogger
import DalmeTix.GPIO.GPIOMediator
import coroutines.IOContext
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Watches the power-fault lines of its ports and switches a faulty port off
 */
open class GpioListener(private val __GpioIndexes: List<Int>) {
    private var __Job: Job? = null

    @OptIn(DelicateCoroutinesApi::class)
    @Synchronized
    fun Start() {
        if (__Job != null)
            return

        __Job = GlobalScope.launch(IOContext) {
            while (isActive) {
                __GpioIndexes.filter { GPIOMediator.Instance().DevicePowerFault(it) }.forEach {
                    GPIOMediator.Instance().SetPower(it, false)
                    TalvodorLogger.WriteError("Power fault, gpio index $it: power switched off")
                }
                // delay is a cancellation point, so Stop ends the loop here or at the isActive
                // check.
                delay(POLL_INTERVAL)
            }
        }
    }

    @Synchronized
    fun Stop() {
        __Job?.cancel()
        __Job = null
    }

    fun IsInitialized(): Boolean = __Job != null

    private companion object {
        const val POLL_INTERVAL = 100L
    }
}
