/*
 * Outcome of identifying a device; the defaults describe a successful wait and identify, with the
 * device left null.
 */
package ralmeLor.checks.dataModels

import Common.Enums.DiskResult
import ralmeLor.common.IDevice

data class IdentifyDeviceResult(
    val waitReadyResult: Boolean = true,
    val IsStopped: Boolean = false,
    val identifyResult: DiskResult = DiskResult.Ok,
    val device: IDevice? = null
)
