/*
 * Runs timed current measurements on GPIO ports through the GPIOMediator singleton and keeps
 * per-port zero offsets from calibration. A measurement selects the port, starts the hardware, and
 * polls raw 4-byte samples every 50 ms until a stop rule fires. It converts each sample to two
 * currents, subtracts the port's offset, and publishes running averages. State is shared across
 * calls: a busy flag, the port under measurement, a stop token and the offset maps.
 * MakeSetupForNewMeasure must run first, or StopMeasure has no token to set.
 */
package gpio.measure

import DalmeTix.GPIO.GPIOMediator
import Common.TalvodorLogger
import com.google.common.base.Stopwatch
import common.ElapsedMS
import gpio.IdeGpioListener
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.floor
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

object CurrentMeterImpl : ICurrentMeter {
    /**
     * Busy flag so only one measurement starts at a time; it is cleared in the finally blocks of
     * MeasurePort and CalibratePortInternal.
     */
    private val __IsRunning = AtomicBoolean(false)
    /**
     * Offsets keyed by GPIO index, filled by CalibratePortInternal and subtracted in
     * ParseMeasureBuffer.
     */
    val PortCalibrationI5 = HashMap<Int, Double>()
    val PortCalibrationI12 = HashMap<Int, Double>()

    private const val MEASURE_INTERVAL = 2000L

    override var averageI5 = 0.0
    override var averageI12 = 0.0
    /**
     * Non-null only while MeasurePort runs; ParseMeasureBuffer uses it to pick the port's offsets.
     */
    override var currentGpioIndexForMeasure: Int? = null
    private var StopToken: AtomicBoolean? = null

    @DelicateCoroutinesApi
    override fun MeasurePortAsync(gpioIndex: Int, count: Int, timeout: Int): Deferred<List<PortMeasureCurrent>>? {
        // The compare-and-set claims the busy flag atomically, so a second call made while a run
        // is active gets null instead of a parallel job.
        return if (__IsRunning.compareAndSet(false, true)) GlobalScope.async(block = MeasurePortTask(timeout, count, gpioIndex)) else null
    }

    override fun IsMeasureEnabled(gpioIndex: Int): Boolean {
        return currentGpioIndexForMeasure == gpioIndex
    }

    internal suspend fun MeasurePort(timeout: Int, measurementCount: Int, gpioIndex: Int): List<PortMeasureCurrent> {
        currentGpioIndexForMeasure = gpioIndex
        val measureList = mutableListOf<PortMeasureCurrent>()
        try {
            GPIOMediator.Instance().SelectCurrentMeasure(gpioIndex, MEASURE_INTERVAL.toInt())

            GPIOMediator.Instance().SendStartMeasure(GPIOMediator.IsMainGpioIndex(gpioIndex))

            measureList.addAll(ReadMeasure(GPIOMediator.IsMainGpioIndex(gpioIndex), CreateStopCriteria(measurementCount, timeout)))
        } finally {
            GPIOMediator.Instance().SendStopMeasure(GPIOMediator.IsMainGpioIndex(gpioIndex))
            currentGpioIndexForMeasure = null
            // Setting the token makes any other stop check built by CreateStopCriteria return
            // true.
            StopToken?.set(true)
            __IsRunning.set(false)
        }

        return measureList
    }

    override fun StopMeasure() {
        StopToken?.set(true)
    }

    internal fun CreateStopCriteria(measurementCount: Int, timeout: Int): (Long, Int) -> Boolean {
        // Stop check: a set token wins. With count 0 and timeout 0, only the token ends the run.
        // With count 10 and timeout 5000, it stops at 5000 ms or after 10 samples, whichever comes
        // first.
        return { elapsedMs: Long, processedMeasurements: Int ->
            when {
                (StopToken?.get() == true) -> true
                (measurementCount == 0 && timeout == 0) -> false
                (measurementCount == 0) -> elapsedMs >= timeout
                else -> (elapsedMs >= timeout) || (processedMeasurements >= measurementCount)
            }
        }
    }

    internal suspend fun ReadMeasure(
            useMainGpio: Boolean,
            isStopped: (Long, Int) -> Boolean,
            needCalibration: Boolean = true
    ): List<PortMeasureCurrent> {
        val buffer = ByteArray(1024)
        val result = LinkedList<PortMeasureCurrent>()
        var processedMeasurements = 0
        val timer = Stopwatch.createStarted()

        try {
            // Samples are counted per parsed pair, not per read, so one buffer can push the count
            // past the requested number.
            while (!isStopped(timer.ElapsedMS(), processedMeasurements)) {
                try {
                    val bytesCount = GPIOMediator.Instance().ReadMeasure(useMainGpio, buffer)

                    processedMeasurements += ParseMeasureBuffer(bytesCount, buffer, result, needCalibration)

                    val average = CalculateAverage(result)

                    averageI5 = average.I5
                    averageI12 = average.I12
                } catch (e: Throwable) {
                    delay(50L)
                    continue
                }

                delay(50L)
            }
        } finally {
            timer.stop()
        }

        return result
    }

    private fun CalculateAverage(measurements: List<PortMeasureCurrent>): PortMeasureCurrent {
        var accumulatedI5 = 0.0
        var accumulatedI12 = 0.0
        measurements.forEach {
            accumulatedI5 += it.I5;
            accumulatedI12 += it.I12
        }

        // An empty list divides by zero and gives NaN for both values.
        return PortMeasureCurrent(
                accumulatedI12 / measurements.size,
                accumulatedI5 / measurements.size)
    }

    private fun ParseMeasureBuffer(
            rb: Int,
            measureBuffer: ByteArray,
            measurements: LinkedList<PortMeasureCurrent>,
            needCalibration: Boolean
    ): Int {
        val r5 = 0.008
        val r12 = 0.008
        var lastMeasuredI12 = 0.toDouble()
        var lastMeasuredI5 = 0.toDouble()
        var pb = 0
        var measurementProcessed = 0
        // Each sample is 4 bytes: two big-endian shorts. A trailing partial sample is ignored.
        while (pb + 4 <= rb) {
            val b = ByteBuffer.wrap(measureBuffer)
            // Worked example: a raw value of 800 gives 800 / 100000 / 0.008 * 1000 = 1000.
            val i5 = b.getShort(pb).toDouble() / 100000 / r5 * 1000
            val i12 = b.getShort(pb + 2).toDouble() / 100000 / r12 * 1000
            measurementProcessed++

            var line12 = i12
            if (needCalibration) {
                line12 = i12 - PortCalibrationI12.getOrDefault(currentGpioIndexForMeasure, 0.0)
                // A reading below its offset is replaced by the previous reading from this same
                // buffer. Because that value starts at zero on each call, a negative first sample
                // becomes 0.
                if (line12 < 0) {
                    line12 = lastMeasuredI12
                }
            }

            var line5 = i5
            if (needCalibration) {
                line5 = i5 - PortCalibrationI5.getOrDefault(currentGpioIndexForMeasure, 0.0)
                if (line5 < 0) {
                    line5 = lastMeasuredI5
                }
            }

            // The list is capped at 2001 entries: once the size passes 2000, the oldest entry is
            // dropped before each add.
            if (measurements.size > 2000L) {
                measurements.remove()
            }

            measurements.add(PortMeasureCurrent(line12, line5))

            lastMeasuredI5 = line5
            lastMeasuredI12 = line12
            pb += 4
        }
        return measurementProcessed
    }

    fun CalibratePort(gpioIndex: Int): Boolean {
        // Up to five attempts; the first success returns.
        for (@Suppress("UNUSED_PARAMETER") it in 0 until 5) {
            if (CalibratePortInternal(gpioIndex)) {
                TalvodorLogger.Write("Port " + gpioIndex + " successfully calibrated")
                return true
            }
        }

        TalvodorLogger.WriteError("Calibration failed. Gpio index: $gpioIndex")
        return false
    }

    private fun CalibratePortInternal(gpioIndex: Int): Boolean {
        val isMainGpioIndex = GPIOMediator.IsMainGpioIndex(gpioIndex)
        var result = true
        try {
            // The port is powered off before its offset is read.
            GPIOMediator.Instance().SetPower(gpioIndex, false)

            result = result and GPIOMediator.Instance().SelectCurrentMeasure(gpioIndex, MEASURE_INTERVAL.toInt())
            result = result and GPIOMediator.Instance().SendStartMeasure(isMainGpioIndex)

            if (!result) {
                // Port 8 counts as calibrated while the IDE GPIO listener is not initialized
                return gpioIndex == GPIOMediator.IDE_GPIO_INDEX && !IdeGpioListener.IsInitialized()
            }


            // Blocks the calling thread until the read finishes.
            val values = runBlocking(block = CalibrationReadTask(isMainGpioIndex))


            val averageI5 = values.map { it.I5 }.average()
            val averageI12 = values.map { it.I12 }.average()
            // Large averages are only logged; they are still stored below unless the next checks
            // reject them.
            if (averageI12 > 5000 ||
                    averageI5 > 5000)
                TalvodorLogger.WriteError("Bad calibration values (I5: " +
                        "${averageI5}; " +
                        "I12: ${averageI12}). \n " +
                        "Gpio Index: " + gpioIndex)

            // A floored average equal to this value counts as a failed attempt, and CalibratePort
            // retries.
            if (floor(averageI5).toInt() == 0x4806)
                return false

            if (floor(averageI12).toInt() == 0x4806)
                return false

            // The average of an empty list is NaN, so NaN is stored as a zero offset.
            PortCalibrationI5[gpioIndex] = if (averageI5.isNaN()) 0.0 else averageI5
            PortCalibrationI12[gpioIndex] = if (averageI12.isNaN()) 0.0 else averageI12
        } finally {
            GPIOMediator.Instance().SendStopMeasure(isMainGpioIndex)
            __IsRunning.set(false)
            currentGpioIndexForMeasure = null
            // Clearing the token means StopMeasure does nothing until MakeSetupForNewMeasure runs
            // again.
            StopToken = null
        }

        return true
    }

    internal fun MakeSetupForNewMeasure() {
        // A fresh token per run keeps a stop from the previous run out of the new stop check. The
        // averages are reset so readers do not see the previous run's values.
        StopToken = AtomicBoolean(false)
        averageI12 = 0.0
        averageI5 = 0.0
    }
}
