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
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quareLio.DSEthernetRouter

class RalmeLorRoutesTest {
    companion object {
        @TempDir
        lateinit var folder: Path
        private val image by lazy {
            Files.write(folder.resolve("sata1.img"), Random.nextBytes(2048 * 512)).also {
                System.setProperty("ds.sata.port0", it.toString())
            }
        }
        private val vertx = Vertx.vertx()
        private val port by lazy {
            image
            UnitCore.Instance().Initialize(DrivesMediator(), DSEthernetRouter(null, GPIOMediator.Instance()))
            val router = Router.router(vertx)
            router.mountSubRouter("/self-diagnose", RalmeLor(UnitImplementation("test")).CreateRalmeLorRouter(vertx))
            vertx.createHttpServer().requestHandler(router).listen(0).toCompletionStage().toCompletableFuture().get().actualPort()
        }
        private val client = HttpClient.newHttpClient()

        @AfterAll
        @JvmStatic
        fun close() {
            vertx.close()
            UnitCore.Instance().Stop()
            System.clearProperty("ds.sata.port0")
        }
    }

    private fun call(path: String, param: Any? = null, body: String? = null): JsonElement {
        val query = param?.let { "?param=" + URLEncoder.encode(it.toString(), "UTF-8") } ?: ""
        val request = HttpRequest.newBuilder(URI("http://localhost:$port/self-diagnose/$path$query"))
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body))
        return JsonParser.parseString(client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body())
    }

    private fun waitFor(path: String, until: (JsonObject) -> Boolean): JsonObject {
        repeat(300) { call(path).asJsonObject.let { if (until(it)) return it; Thread.sleep(100) } }
        throw AssertionError("$path never answered as expected")
    }

    @Test
    fun identifiesOnlyAPortWithADrive() {
        assertEquals("Image Drive 1 MB", call("identify-device", "\"sata1\"").asString)
        assertEquals("Failed to identify the device", call("identify-device", "\"sata2\"").asString)
    }

    @Test
    fun readsTheImagesSector() {
        val sector = call("read-sector", body = """{"portId":"sata1","sectorNumber":3}""").asJsonArray.map { it.asByte }
        assertEquals(Files.readAllBytes(image).slice(3 * 512 until 4 * 512), sector)
    }

    @Test
    fun powerSetIsShownInTheCtlModel() {
        for (power in listOf(true, false)) {
            call("set-power", body = """{"location":"sata5","power":$power}""")
            val model = call("ctl/model").asJsonObject["ports"].asJsonArray.map { it.asJsonObject }
            assertEquals(power, model.first { it["location"].asString == "sata5" }["power"].asBoolean)
        }
    }

    @Test
    fun runAnswersItsDialogsAndEndsInAResultWithASubLog() {
        val settings = call("get-settings").asJsonObject.apply { add("selectedChecks", JsonParser.parseString("[\"FANPort\"]")) }
        call("start", body = settings.toString())
        for (question in listOf("Connect the fan to the fan port", "Does the fan work?")) {
            waitFor("diagnose-progress") { it["dialog"]?.asJsonObject?.get("message")?.asString == question }
            call("set-dialog-answer", body = """{"clickedButton":"Yes"}""")
        }
        assertEquals("Success", waitFor("diagnose-result") { it.has("finalResult") }["finalResult"].asString)
        val checkRow = call("get-progress-log", 0).asJsonObject["rows"].asJsonArray[0]
        val subLog = call("get-sublog-data", """{"parentRow":$checkRow,"startIndex":0}""").asJsonObject
        assertEquals(listOf("Does the fan work?", "Connect the fan to the fan port", "Check passed"),
            subLog["rows"].asJsonArray.map { it.asJsonObject["message"].asString })
        assertEquals("Success", subLog["titleType"].asString)
    }
}
