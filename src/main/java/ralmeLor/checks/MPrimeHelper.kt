/*
 * Runs an mprime torture test and reads CPU temperature and throttle counters. RunMPrime starts
 * the binary, answers its start-up prompts on stdin and returns its stdout. GetMPrimeResults reads
 * that stream until mprime reports a halt or the stream ends, and StopMPrime or KillMPrime end the
 * process through killall. Readings come from `sensors` output and per-CPU sysfs files, and
 * GetProcessorStressParams keeps its latest one in lastProcessorStressParams.
 */
package ralmeLor.checks

import common.RunSystemCommandBlocking
import java.io.BufferedWriter
import java.io.InputStream
import ralmeLor.clientDataModels.ProcessorStressParams

object MPrimeHelper {

    private const val MPRIME = "/home/diaguser/mprime2511/mprime"
    private const val STOP_MPRIME = "killall -SIGINT mprime"
    private const val KILL_MPRIME = "killall -KILL mprime"
    private const val MPRIME_MAIN_MENU = "Main Menu"
    private const val MPRIME_EXECUTION_HALTED = "Execution halted"
    private const val MPRIME_TORTURE_TEST_COMPLETED = "Torture Test completed"

    private fun writeAndFlush(writer: BufferedWriter, command: String) {
        writer.write("$command\n")
        writer.flush()
    }

    /**
     * Runtime.exec splits the string on whitespace and runs it directly, without a shell.
     */
    private fun runBashCommand(command: String): Process {
        return Runtime.getRuntime().exec(command)
    }

    // Collects the torture test result lines until mprime halts or its output ends
    fun GetMPrimeResults(mprimeInput: InputStream): List<String> {
        val reader = mprimeInput.bufferedReader()
        val mprimeResults = mutableListOf<String>()
        while (true) {
            val logLine = reader.readLine() ?: return mprimeResults
            if (logLine.contains(MPRIME_EXECUTION_HALTED)) {
                break
            }

            if (logLine.contains(MPRIME_TORTURE_TEST_COMPLETED)) {
                // Keeps the text after the first "] ", e.g. "[Worker #1] Torture Test completed"
                // becomes "Torture Test completed"; a line without "] " is kept whole.
                mprimeResults.add(logLine.substringAfter("] "))
            }
        }
        return mprimeResults
    }

    fun RunMPrime(): InputStream {
        val bashOutput: Process = runBashCommand(MPRIME)
        val bashReader = bashOutput.inputStream.bufferedReader()
        val bashWriter = bashOutput.outputStream.bufferedWriter()
        // The first line picks the answer: a line containing the main menu gets "15", anything
        // else gets "n".
        val mainMenu = bashReader.readLine()
        if (mainMenu.contains(MPRIME_MAIN_MENU)) {
            writeAndFlush(bashWriter, "15")
        } else {
            writeAndFlush(bashWriter, "n")
        }
        // Answers mprime's interactive torture test prompts
        val coreNumber = Runtime.getRuntime().availableProcessors()
        writeAndFlush(bashWriter, coreNumber.toString())
        writeAndFlush(bashWriter, "3")
        writeAndFlush(bashWriter, "y")
        // This is the same stream that bashReader wraps; callers pass it to GetMPrimeResults to
        // read the test output.
        return bashOutput.inputStream
    }

    fun GetProcessorCriticalTemperature(): Int {
        val sensorsOutput = RunSystemCommandBlocking("sensors").Text
        // Takes the integer part of the crit value, e.g. "... crit = +100.0°C)" gives 100; no
        // match or unparsable digits give 0.
        val criticalTemperatureDataRegex = Regex("Physical id 0:[ ]+[+-]\\d+\\.\\d+°C[ ]+\\(high = [+-]\\d+\\.\\d+°C, crit = [+-](\\d+).\\d+°C\\)")
        val regexResult = criticalTemperatureDataRegex.find(sensorsOutput)
        return regexResult?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: 0
    }

    /**
     * Sums one sysfs counter over all logical CPUs, skipping any CPU whose output is not an
     * integer, e.g. readings 0, 2, unreadable, 3 give 5.
     */
    private fun getThrottlingParam(fileName: String): Int {
        val cpuCount = Runtime.getRuntime().availableProcessors()
        val throttlingParams = mutableListOf<Int>()
        for (i in 0 until cpuCount) {
            throttlingParams.add(
                RunSystemCommandBlocking("cat", "/sys/devices/system/cpu/cpu$i/thermal_throttle/$fileName")
                    .Text
                    .replace("\n", "")
                    .trim()
                    .toIntOrNull() ?: continue
            )
        }
        return throttlingParams.sum()
    }

    private fun getProcessorTemperature(): Int {
        val sensorsOutput = RunSystemCommandBlocking("sensors").Text
        // Matches only when the "Physical id 0:" line directly follows "Adapter: ISA adapter",
        // e.g. "+52.0°C" gives 52; otherwise the result is 0.
        val temperatureDataRegex = Regex("Adapter: ISA adapter\\nPhysical id 0:[ ]+[+-](\\d+)\\.\\d°C")
        val regexResult = temperatureDataRegex.find(sensorsOutput)
        val temperatureString = regexResult?.groupValues?.getOrNull(1) ?: return 0
        return temperatureString.toIntOrNull() ?: 0
    }

    /**
     * Reading this before the first GetProcessorStressParams call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lastProcessorStressParams: ProcessorStressParams
        private set

    fun GetProcessorStressParams(): ProcessorStressParams {
        lastProcessorStressParams = ProcessorStressParams(
            MPrimeHelper.getProcessorTemperature(),
            MPrimeHelper.getThrottlingParam("package_throttle_count"),
            MPrimeHelper.getThrottlingParam("core_throttle_count")
        )
        return lastProcessorStressParams
    }

    /**
     * Returns the started killall process without waiting for it to finish.
     */
    fun StopMPrime(): Process {
        return runBashCommand(STOP_MPRIME)
    }

    fun KillMPrime(): Process {
        return runBashCommand(KILL_MPRIME)
    }

}
