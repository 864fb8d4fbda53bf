package gpio.measure

import kotlinx.coroutines.CoroutineScope

internal class CalibrationReadTask(
    private val isMain: Boolean
) : suspend (CoroutineScope) -> List<PortMeasureCurrent> {

    override suspend fun invoke(scope: CoroutineScope): List<PortMeasureCurrent> =
        CurrentMeterImpl.ReadMeasure(isMain, CurrentMeterImpl.CreateStopCriteria(0, CALIBRATION_TIME), needCalibration = false)

    private companion object {
        const val CALIBRATION_TIME = 1000
    }
}
