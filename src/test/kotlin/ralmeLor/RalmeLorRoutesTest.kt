/*
 * Runs the self-diagnose HTTP routes against a live Vert.x server on a free port. System
 * properties point the SATA ports and the NVMe card at image files in a temporary folder, while
 * board files and a serial helper process drive the checks. The companion builds the images and
 * the server lazily, once for all tests. call sends a GET or POST and parses the JSON answer. The
 * helpers start runs, wait for and answer dialogs, and collect each check's result title and rows
 * from the progress log and its sub-logs.
 */
package ralmeLor

import DalmeTix.GPIO.GPIOMediator
import MeltaNix.DrivesMediator
import MeltaNix.UnitCore
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fenroBex.UnitImplementation
import io.vertx.core.Vertx
import io.vertx.ext.web.Router
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.io.File
import java.io.RandomAccessFile
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.random.Random
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quareLio.DSEthernetRouter
import ralmeLor.common.NameId

class RalmeLorRoutesTest {
    companion object {
        @TempDir
        lateinit var folder: Path
        /**
         * The 2048-sector image is 1 MiB of random data, so the read test can compare real bytes.
         * It is lazy so that the temporary folder exists first.
         */
        private val image by lazy {
            Files.write(folder.resolve("sata1.img"), Random.nextBytes(2048 * 512)).also {
                System.setProperty("ds.sata.port0", it.toString())
            }
        }
        private val vertx = Vertx.vertx()
        /**
         * Touching image first sets ds.sata.port0 before the core initializes. Ports 3 and 4 get
         * 16 GiB files whose length is set without writing data, and the NVMe card a 1 MiB image.
         */
        private val port by lazy {
            image
            for (sata in 3..4) RandomAccessFile(folder.resolve("sata$sata.img").toFile(), "rw").use {
                it.setLength(16L shl 30)
                System.setProperty("ds.sata.port$sata", folder.resolve("sata$sata.img").toString())
            }
            System.setProperty("ds.nvme", Files.write(folder.resolve("nvme.img"), ByteArray(1 shl 20)).toString())
            UnitCore.Instance().Initialize(DrivesMediator(), DSEthernetRouter(null, GPIOMediator.Instance()))
            val router = Router.router(vertx)
            router.mountSubRouter("/self-diagnose", RalmeLor(UnitImplementation("test")).CreateRalmeLorRouter(vertx))
            // Port 0 lets the server choose a free port; get() blocks until it is bound, and its
            // actual port is used in every URL.
            vertx.createHttpServer().requestHandler(router).listen(0).toCompletionStage().toCompletableFuture().get().actualPort()
        }
        private val client = HttpClient.newHttpClient()
        private val board = File(System.getenv("GPIO_BOARD_DIR")).apply { mkdirs() }

        @AfterAll
        @JvmStatic
        fun close() {
            vertx.close()
            UnitCore.Instance().Stop()
            // Clears every property the tests set so later test classes start without them.
            listOf("ds.sata.port0", "ds.sata.port3", "ds.sata.port4", "ds.serialPort", "ds.nvme").forEach(System::clearProperty)
        }
    }

    private fun call(path: String, param: Any? = null, body: String? = null): JsonElement {
        // The parameter is URL-encoded into the query as param; a body turns the request into a
        // POST, otherwise the builder sends a GET.
        val query = param?.let { "?param=" + URLEncoder.encode(it.toString(), "UTF-8") } ?: ""
        val request = HttpRequest.newBuilder(URI("http://localhost:$port/self-diagnose/$path$query"))
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body))
        // Every answer is parsed as JSON, so a non-JSON body fails the test.
        return JsonParser.parseString(client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body())
    }

    private fun waitFor(path: String, until: (JsonObject) -> Boolean): JsonObject {
        // Polls up to 3000 times with 100 ms pauses, about five minutes, and returns the first
        // answer that matches.
        repeat(3000) { call(path).asJsonObject.let { if (until(it)) return it; Thread.sleep(100) } }
        throw AssertionError("$path never answered as expected")
    }

    @Test
    fun identifiesOnlyAPortWithADrive() {
        // sata1 is the 1 MiB image of ds.sata.port0, sata2 has no image and ext1 is the 1 MiB NVMe
        // image.
        assertEquals("Image Drive 1 MB", call("identify-device", "\"sata1\"").asString)
        assertEquals("Failed to identify the device", call("identify-device", "\"sata2\"").asString)
        //the NVMe card's drive, with nothing read from it before
        assertEquals("Image NVMe 1 MB", call("identify-device", "\"ext1\"").asString)
    }

    @Test
    fun readsTheImagesSector() {
        // Sector 3 is bytes 1536 to 2047 of the image; the JSON numbers are read as signed bytes,
        // as Kotlin stores them.
        val sector = call("read-sector", body = """{"portId":"sata1","sectorNumber":3}""").asJsonArray.map { it.asByte }
        assertEquals(Files.readAllBytes(image).slice(3 * 512 until 4 * 512), sector)
    }

    @Test
    fun powerSetIsShownInTheCtlModel() {
        for (power in listOf(true, false)) {
            // sata5 has no image, and its power state must still show in the model after each
            // switch.
            call("set-power", body = """{"location":"sata5","power":$power}""")
            val model = call("ctl/model").asJsonObject["ports"].asJsonArray.map { it.asJsonObject }
            assertEquals(power, model.first { it["location"].asString == "sata5" }["power"].asBoolean)
        }
    }

    @Test
    fun runAnswersItsDialogsAndEndsInAResultWithASubLog() {
        // Runs only the fan check, with every other setting left as the server gives it.
        val settings = call("get-settings").asJsonObject.apply { add("selectedChecks", JsonParser.parseString("[\"FANPort\"]")) }
        call("start", body = settings.toString())
        for (question in listOf("Connect the fan to the fan port", "Does the fan work?")) {
            waitFor("diagnose-progress") { it["dialog"]?.asJsonObject?.get("message")?.asString == question }
            call("set-dialog-answer", body = """{"clickedButton":"Yes"}""")
        }
        assertEquals("Success", results()[0].first)
        // The first row of the top-level log is the fan check, whose sub-log holds the dialog
        // messages and the outcome.
        val checkRow = call("get-progress-log", 0).asJsonObject["rows"].asJsonArray[0]
        val subLog = call("get-sublog-data", """{"parentRow":$checkRow,"startIndex":0}""").asJsonObject
        assertEquals(listOf("Does the fan work?", "Connect the fan to the fan port", "Check passed"),
            subLog["rows"].asJsonArray.map { it.asJsonObject["message"].asString })
        assertEquals("Success", subLog["titleType"].asString)
    }

    private fun start(checks: String, settings: String = "") {
        val all = call("get-settings").asJsonObject.apply { add("selectedChecks", JsonParser.parseString("[$checks]")) }
        // Extra settings go inside the object: the closing brace is dropped and put back after
        // them, so settings must start with a comma.
        call("start", body = all.toString().dropLast(1) + settings + "}")
    }

    // Waits for the dialog of that message or type, then answers it with the button
    private fun dialog(message: String, button: String? = "Yes", specificResult: String = "{}") {
        // Matches the dialog by its message or by its type, such as PortsSelection or CloseSubLog.
        // With a null button it only waits, so the test can change board files before the check
        // goes on.
        waitFor("diagnose-progress") { p -> p["dialog"]?.asJsonObject?.let { message == it["message"].asString || message == it["type"].asString } == true }
        if (button != null) call("set-dialog-answer", body = """{"clickedButton":"$button","specificResult":$specificResult}""")
    }

    private fun subLog(row: JsonElement) = call("get-sublog-data", """{"parentRow":$row,"startIndex":0}""").asJsonObject

    // Each check's (or with a group, each port's) sub-log title and rows once the run has ended
    private fun results(group: Int? = null): List<Pair<String, List<String>>> {
        // Waits until the run has ended and logged at least one row.
        waitFor("diagnose-progress") { !it["isRunning"].asBoolean && it["rowCount"].asInt > 0 }
        // Only checks with a non-empty sub-log are kept. With a group index, the rows under that
        // check that begin with "Port " are used instead.
        var rows = call("get-progress-log", 0).asJsonObject["rows"].asJsonArray.filter { !subLog(it)["rows"].asJsonArray.isEmpty }
        if (group != null) rows = subLog(rows[group])["rows"].asJsonArray.filter { it.asJsonObject["message"].asString.startsWith("Port ") }
        return rows.map { row -> subLog(row).let { it["titleType"].asString to it["rows"].asJsonArray.map { r -> r.asJsonObject["message"].asString } } }
    }

    private fun serialPort(mode: String): Process {
        val link = folder.resolve("tty-$mode")
        System.setProperty("ds.serialPort", link.toString())
        // The property is set before the helper starts, and the helper is given the same link
        // path. The loop waits, without a limit, until the link exists.
        return ProcessBuilder("stubs/bin/serial", mode, link.toString()).start().also { while (!Files.exists(link)) Thread.sleep(50) }
    }

    @Test
    fun manualChecksFollowTheirDialogsAndToolChecksFailWithoutTheirTools() {
        start("\"WriteProtection\",\"OperationLEDs\",\"LCDTest\",\"GPIOSound\",\"ProductionConfiguration\",\"MicroSDAdapterCheck\",\"IpReset\",\"ExtPcie\",\"StressTest\"")
        // The check waits for the write-protect file, so the dialog is not answered; the file is
        // created instead.
        dialog("Turn write protection on", null)
        File(board, "write-protect").createNewFile()
        dialog("Is the write protection LED on?")
        File(board, "write-protect").delete()
        dialog("OperationLEDs")
        for (question in listOf("light", "dark")) dialog("Is the text on the LCD readable on a $question background?")
        for (beeps in listOf("short", "double")) dialog("The beeper makes 3 $beeps beeps. Did you hear them?")
        dialog("Set the unit to its production configuration")
        dialog("Insert a microSD card into the MicroSD adapter")
        dialog("Does the MicroSD adapter work?")
        dialog("Press the IP reset button", null)
        File(board, "ip-reset").createNewFile()
        val results = results()
        File(board, "ip-reset").delete()
        // The seven manual checks pass, while ExtPcie and StressTest end in Error.
        assertEquals(List(7) { "Success" } + listOf("Error", "Error"), results.map { it.first })
        // The stress test fails because its program cannot be started.
        assertTrue(results[8].second[0].startsWith("Cannot run program \"/home/diaguser/mprime2511/mprime\""))
    }

    @Test
    fun portsCheckMeasuresTheSelectedPortsAndFailsOneBelowItsMinimum() {
        // A 100,000 MB/s read minimum cannot be reached, so sata5 must fail while sata4 passes at
        // 150.
        start("\"Ports\"", ""","readWriteDuration":1,"portsSettings":{"sata4":{"minReadSpeed":150,"minWriteSpeed":150},"sata5":{"minReadSpeed":100000,"minWriteSpeed":150}}""")
        // The first selection answers with both ports; the second ends the check with StopCheck.
        dialog("PortsSelection", specificResult = """["sata4","sata5"]""")
        dialog("PortsSelection", "StopCheck")
        val (sata4, sata5) = results(0)
        assertEquals("Success", sata4.first)
        assertTrue(sata4.second.any { it.startsWith("Write speed:") })
        assertEquals("Error", sata5.first)
        assertTrue(sata5.second.last().endsWith("is below the minimum of 100,000 MB/s"))
    }

    @Test
    fun serialPortCheckFailsWithoutALoopbackAndPassesWithIt() {
        val loopback = serialPort("loopback")
        try {
            // The check runs twice: answering No ends the first run in Error, and the second
            // passes once the rx-tx file exists.
            start("\"COMPort\",\"COMPort\"")
            dialog("Connect the RX and TX pins of the serial port")
            dialog("Are the RX and TX pins connected? Yes restarts the check", "No")
            dialog("Connect the RX and TX pins of the serial port", null)
            File(board, "rx-tx").createNewFile()
            // The dialog was already waited for, so it is answered directly once the rx-tx file is
            // in place.
            call("set-dialog-answer", body = """{"clickedButton":"Yes","specificResult":{}}""")
            dialog("Is the serial port LED glowing?")
            assertEquals(listOf("Error", "Success"), results().map { it.first })
        } finally {
            loopback.destroy()
            File(board, "rx-tx").delete()
        }
    }

    @Test
    fun octopusBoardLoadsThePortsAndTheFanAndFindsAPowerFault() {
        val octopus = serialPort("octopus")
        try {
            File(board, "ide-module").createNewFile()
            // Octopus mode turns on only because the helper runs in octopus mode; the SATA drive
            // must still identify afterwards.
            assertEquals(true, call("set-octopus-mode", true).asBoolean)
            assertEquals("Image Drive 1 MB", call("identify-device", "\"sata1\"").asString)
            start("\"FANPort\",\"ShortCircuitAndCM\",\"COMPort\"")
            assertEquals(listOf("Success", "Success", "Success"), results().map { it.first })
            // fault0 makes a standing short on the first port for the next short-circuit run.
            File(board, "fault0").createNewFile()
            start("\"ShortCircuitAndCM\"")
            // the standing short outlasts the board's own: the first port fails, then the rest is skipped
            waitFor("diagnose-progress") {
                // runCatching covers the polls where the nested log rows do not exist yet.
                runCatching { subLog(subLog(call("get-progress-log", 0).asJsonObject["rows"].asJsonArray[0])["rows"].asJsonArray[0]) }
                    .getOrNull()?.get("rows")?.asJsonArray?.any { it.asJsonObject["message"].asString == "SHORT CIRCUIT TEST FAILED" } == true
            }
            call("skip-check")
            // Closes the sub-log dialog that the skip leaves open, so the run can end.
            dialog("CloseSubLog")
            val sata1 = results(0)[0]
            assertEquals("Error", sata1.first)
            assertTrue("Octopus timed out. Invalid SC state." in sata1.second)
        } finally {
            // Octopus mode is switched off and the load, fault and ide-module files are removed
            // even if an assertion failed.
            call("set-octopus-mode", false)
            octopus.destroy()
            board.listFiles { f -> f.name.matches(Regex("load.*|fault.*|ide-module")) }!!.forEach { it.delete() }
        }
    }

    @Test
    fun operationLedsAreLitWhileAskedAndARepeatedAnswerLeavesTheServerAnswering() {
        start("\"OperationLEDs\"")
        // The dialog is left open so the LED state can be read while the check is still asking.
        dialog("OperationLEDs", null)
        assertTrue(call("ctl/model").asJsonObject["ports"].asJsonArray.all { it.asJsonObject["isOperationLedOn"].asBoolean })
        call("set-dialog-answer", body = """{"clickedButton":"Yes","specificResult":{}}""")
        assertEquals(listOf("Success"), results().map { it.first })
        // answers with no dialog waiting: the second one must not block the server
        assertTimeoutPreemptively(Duration.ofSeconds(10)) {
            repeat(2) { call("set-dialog-answer", body = """{"clickedButton":"Yes","specificResult":{}}""") }
        }
    }

    @Test
    fun octopusModeWithoutABoardLeavesTheSerialPortFree() {
        val loopback = serialPort("loopback")
        try {
            // With only a loopback on the line, no board answers and octopus mode stays off.
            assertEquals(false, call("set-octopus-mode", true).asBoolean)
            // Getting and closing the external port here must not fail, which shows octopus mode
            // left it free.
            ComPort.ExternalPort().close()
        } finally {
            loopback.destroy()
        }
    }

    @Test
    fun aDeviceIdWithUnderscoresReadsBackAsItWas() {
        // A round trip through toString and fromString must keep the underscores inside the model
        // and serial.
        val id = NameId.fromString(NameId.DeviceId("WDC_WD10", "WD-WX_11", "01.01A01").toString()) as NameId.DeviceId
        assertEquals(listOf("WDC_WD10", "WD-WX_11", "01.01A01"), listOf(id.Model, id.Serial, id.Firmware))
    }
}
