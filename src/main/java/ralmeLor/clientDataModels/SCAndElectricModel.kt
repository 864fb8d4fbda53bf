/*
 * Shared pause state: ShowDialog stores a waiting status with a message, Resume puts back the
 * default status, and WaitForResume blocks its thread, polling every 500 ms while the status
 * reports waiting.
 */
package ralmeLor.clientDataModels

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class SCAndElectricModel
{
    // Volatile so the polling thread sees each new status.
    @Volatile
    private var __DialogStatus = SCAndElectricWaitStatus.Default

    val IsSkippedCheck = AtomicBoolean(false)
    val IsSkippedPort = AtomicBoolean(false)
    val IsSkippedSC = AtomicBoolean(false)

    val DialogStatus: SCAndElectricWaitStatus get() = __DialogStatus

    var portName = ""

    fun ShowDialog(message: String)
    {
        this.__DialogStatus = SCAndElectricWaitStatus(true, message)
    }

    fun Resume()
    {
        this.__DialogStatus = SCAndElectricWaitStatus.Default
    }

    fun WaitForResume()
    {
        runBlocking {
            while (this@SCAndElectricModel.DialogStatus.IsWaiting)
                delay(500)
        }
    }
}
