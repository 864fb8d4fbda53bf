package gpio.measure

import kotlinx.coroutines.CoroutineScope

internal class MeasurePortTask(
    private val timeout: Int,
    private val count: Int,
    private val gpioIndex: Int
) : suspend (CoroutineScope) -> List<PortMeasureCurrent> {

    override suspend fun invoke(scope: CoroutineScope): List<PortMeasureCurrent> {
        // The setup comes first, so each call measures from a fresh state and not from the
        // previous measure's.
        CurrentMeterImpl.MakeSetupForNewMeasure()
        return CurrentMeterImpl.MeasurePort(timeout, count, gpioIndex)
    }
}
