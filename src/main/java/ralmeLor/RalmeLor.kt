/*
 * Serves a Vert.x HTTP API for a diagnostic run and the unit's hardware, and turns each request
 * into a call on this class whose result goes back as JSON through __Gson. StartRalmeLor installs
 * the current diagnostic client; the progress, log, stop, skip and short-circuit endpoints then
 * talk to it, and answer with an empty object while no run exists. The hardware endpoints work
 * through UnitImplementation's GPIO and port controllers. An optional Octopus board is created or
 * closed on request, passed to each new run and briefly driven during device identification.
 * Static client pages are served from the routes registered last.
 */
package ralmeLor

import Common.TalvodorLogger
import Common.Block
import Common.Buffers.CopyBufferManager
import Common.Enums.DiskResult
import Common.Helper
import com.google.gson.GsonBuilder
import coroutines.IOContext
import io.vertx.core.Vertx
import io.vertx.core.http.HttpMethod
import io.vertx.ext.web.Route
import io.vertx.ext.web.Router
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.handler.StaticHandler
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ralmeLor.checks.MPrimeHelper
import ralmeLor.clientDataModels.CtlPageData
import ralmeLor.clientDataModels.DisplayCommand
import ralmeLor.clientDataModels.GetSubLogDataParams
import ralmeLor.clientDataModels.Led
import ralmeLor.clientDataModels.LogData
import ralmeLor.clientDataModels.LogRowWithSubItemsJsonSerializer
import ralmeLor.clientDataModels.PortMeasure
import ralmeLor.clientDataModels.PortPower
import ralmeLor.clientDataModels.ProgressData
import ralmeLor.clientDataModels.ReadSectorModel
import ralmeLor.clientDataModels.SCAndElectricWaitStatus
import ralmeLor.clientDataModels.RalmeLorResult
import ralmeLor.clientDataModels.RalmeLorResultJsonSerializer
import ralmeLor.common.IUnitImplementation
import ralmeLor.common.NameId
import ralmeLor.common.NameIdJsonAdapter
import ralmeLor.common.PortType
import ralmeLor.octopus.OctoBoard
import ralmeLor.progress.IRalmeLorClient
import ralmeLor.progress.RalmeLorContext
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.log.LogRowWithSubItems
import ralmeLor.progress.log.SubLogData
import ralmeLor.settings.RalmeLorSettings

/**
 * UnitImplementation supplies the GPIO mediator, the port controllers and the product version used
 * throughout.
 */
class RalmeLor(private val UnitImplementation: IUnitImplementation) {
  companion object {
    /**
     * Name of the query parameter in which GET endpoints receive their argument as a JSON value,
     * decoded with __Gson.
     */
    internal const val PARAM: String = "param"
  }
  /**
   * Returned by /get-measured-on-port; the naming strategy below turns its fields into averageI5
   * and averageI12 in JSON.
   */
  data class AverageMeasureOnPort(val AverageI5: Double, val AverageI12: Double)

  /**
   * Null until the first StartRalmeLor, then replaced by each new start; endpoints reading it fall
   * back to null or a default while it is null.
   */
  internal var __CurrentDiagnosticClient: IRalmeLorClient? = null
  /**
   * Read by /diagnose-result and /get-result-sublog-data; internal so the result-keeping task can
   * set it.
   */
  internal var __LastRalmeLorResult: RalmeLorResult? = null
  /**
   * Holds defaults until a run starts; its OctopusGeneralTimeout is used whenever the Octopus
   * board is created.
   */
  private var __Settings: RalmeLorSettings = RalmeLorSettings()
  /**
   * Non-null only after SetOctopusMode(true) succeeded; new runs and identification read it
   * through octopus.
   */
  private var __Octopus: OctoBoard? = null
  internal val octopus: OctoBoard? get() = __Octopus
  /**
   * Counts identifications in progress on ports other than USB and EXT, so the Octopus board is
   * cleared only when the last of them ends.
   */
  private val __IdentifyCounter = AtomicInteger(0)

  /**
   * Lowercases the first letter of every field name, so Kotlin properties such as IsTurnedOn
   * become isTurnedOn in JSON; an empty name is kept as is. The NameId adapter is a hierarchy
   * adapter, so it also covers subclasses such as NameId.PortId.
   */
  internal val __Gson = GsonBuilder()
      .setFieldNamingStrategy {
        val fieldName = it.name
        if (fieldName.isNotEmpty()) {
          fieldName[0].lowercase(Locale.getDefault()) + fieldName.substring(1)
        }
        else {
          fieldName
        }
      }
      .registerTypeHierarchyAdapter(NameId::class.java, NameIdJsonAdapter())
      .registerTypeAdapter(LogRowWithSubItems::class.java, LogRowWithSubItemsJsonSerializer())
      .registerTypeAdapter(RalmeLorResult::class.java, RalmeLorResultJsonSerializer())
      .setPrettyPrinting().create()

  /**
   * Both getters read UnitImplementation on every access rather than caching the value.
   */
  private val gpioMediator get() = UnitImplementation.GPIO
  private val controllersContainer get() = UnitImplementation.controllers

  /**
   * Routes are matched in registration order, and the API handlers answer without passing on, so
   * the catch-all static route at the end only receives paths that no API route took.
   */
  @DelicateCoroutinesApi
  fun CreateRalmeLorRouter(vertx: Vertx): Router {
    val router = Router.router(vertx)
    // Identification blocks (a 300 ms sleep, powering the port), so it runs as a coroutine on
    // IOContext and the handler object answers the request when done.
    router.get("/identify-device").handler {
      GlobalScope.launch(IOContext, block = IdentifyDeviceHandler(this, it, this))
    }
    router.route(HttpMethod.GET, "/get-settings").handler { SendResponse(it, GetSettings() ?: Any()) }
    router.route(HttpMethod.GET, "/get-product-version").handler { SendResponse(it, ProductVersion() ?: Any()) }

    // The parameter is a JSON boolean; the reply is true only when a board was created.
    router.route(HttpMethod.GET, "/set-octopus-mode").handler {
      val param = it.request().getParam(PARAM)
      when (val result: Any = SetOctopusMode(__Gson.fromJson(param, Boolean::class.java))) {
        is Unit -> SendResponse(it, Any())
        else -> SendResponse(it, result)
      }
    }

    router.route(HttpMethod.GET, "/get-octopus-mode").handler { SendResponse(it, GetOctopusMode()) }

    router.route(HttpMethod.GET, "/octopus-hdd-all").handler(OctopusHddAllHandler(this, this))

    router.route(HttpMethod.GET, "/octopus-clear").handler(OctopusClearHandler(this, this))

    // Reads the sub-log of the stored last result, while /get-sublog-data reads the live run.
    router.route(HttpMethod.GET, "/get-result-sublog-data").handler {
      val params = __Gson.fromJson(it.request().getParam(PARAM), GetSubLogDataParams::class.java)
      when (val result: Any? = GetResultSubLogData(params)) {
        is Unit, null -> SendResponse(it, Any())
        else -> SendResponse(it, result)
      }
    }

    router.route(HttpMethod.GET, "/get-sublog-data").handler {
      val params = __Gson.fromJson(it.request().getParam(PARAM), GetSubLogDataParams::class.java)
      when (val result: Any? = GetSubLogData(params)) {
        is Unit, null -> SendResponse(it, Any())
        else -> SendResponse(it, result)
      }
    }

    // The parameter is the index of the first log row wanted; with no run the reply is a LogData
    // with an empty list.
    router.route(HttpMethod.GET, "/get-progress-log").handler {
      when (val result: Any? = GetLogItems(__Gson.fromJson(it.request().getParam(PARAM), Int::class.java))) {
        is Unit, null -> SendResponse(it, Any())
        else -> SendResponse(it, result)
      }
    }

    router.route(HttpMethod.GET, "/diagnose-progress").handler { SendResponse(it, FlushProgressData() ?: Any()) }

    router.route(HttpMethod.GET, "/diagnose-result").handler { SendResponse(it, GetLastResult() ?: Any()) }

    router.route(HttpMethod.GET, "/stop").handler { SendResponse(it, StopRalmeLor() ?: Any()) }

    router.route(HttpMethod.GET, "/stop-current-check").handler { SendResponse(it, StopCurrentCheck() ?: Any()) }

    // Every POST route waits for the full body with bodyHandler before its handler object parses
    // it.
    router.route(HttpMethod.POST, "/start").handler {
      it.request().bodyHandler(StartHandler(this, it, this))
    }

    router.route(HttpMethod.GET, "/ctl/model").handler { SendResponse(it, GetCtlDataModel() ?: Any()) }

    router.route(HttpMethod.POST, "/set-power").handler {
      it.request().bodyHandler(SetPowerHandler(this, it, this))
    }

    router.route(HttpMethod.POST, "/set-measure").handler {
      it.request().bodyHandler(SetMeasureHandler(this, it, this))
    }

    router.route(HttpMethod.GET, "/get-measured-on-port").handler { SendResponse(it, ReadMeasureOnPort()) }

    router.route(HttpMethod.POST, "/set-dialog-answer").handler {
      it.request().bodyHandler(SetDialogAnswerHandler(this, it, this))
    }

    router.route(HttpMethod.POST, "/set-led-state").handler {
      it.request().bodyHandler(SetLedStateHandler(this, it, this))
    }

    // Toggles: the new state is the negation of the currently enabled flag.
    router.route(HttpMethod.GET, "/switch-led-task").handler {
      SwitchLedTask()
      SendResponse(it, Unit)
    }

    router.route(HttpMethod.POST, "/display-set-text").handler {
      it.request().bodyHandler(DisplaySetTextHandler(this, it, this))
    }

    router.route(HttpMethod.GET, "/display-clear").handler {
      DisplayClear()
      SendResponse(it, Unit)
    }

    router.route(HttpMethod.GET, "/show-ip").handler {
      ShowIp()
      SendResponse(it, Unit)
    }

    // The three skip endpoints only raise flags on the running check's data; with no run nothing
    // is set and the reply is an empty object.
    router.route(HttpMethod.GET, "/skip-port").handler { SendResponse(it, SkipPort() ?: Any()) }
    router.route(HttpMethod.GET, "/skip-check").handler { SendResponse(it, SkipCheck() ?: Any()) }
    router.route(HttpMethod.GET, "/skip-short-circle").handler { SendResponse(it, SkipShortCircuit() ?: Any()) }

    router.route(HttpMethod.GET, "/get-short-circuit-wait-status").handler { SendResponse(it, GetShortCircuitWaitStatus() ?: Any()) }
    router.route(HttpMethod.GET, "/continue-short-circuit").handler {
      ContinueShortCircuit()
      SendResponse(it, Unit)
    }

    router.route(HttpMethod.GET, "/port-name").handler { SendResponse(it, GetSCAndElectricTestPortName()) }

    router.route(HttpMethod.GET, "/get-processor-stress-params").handler { SendResponse(it, GetProcessorStressParams() ?: Any()) }

    router.route(HttpMethod.GET, "/get-check-timeover").handler { SendResponse(it, IsCheckTimeOver() ?: Any()) }

    router.route(HttpMethod.GET, "/version-short").handler {  SendResponse(it, ShortProductVersion() ?: Any()) }

    router.route(HttpMethod.POST, "/read-sector").handler {
      it.request().bodyHandler(ReadSectorHandler(this, it, this))
    }

    // One handler serves the client pages from assets/self-diagnose; its client paths are listed
    // explicitly, and route() catches all other paths, such as asset files.
    val emberHandler = StaticHandler.create("assets/self-diagnose")
    router.route("/result").handler(emberHandler)
    router.route("/progress").handler(emberHandler)
    router.route("/wifi").handler(emberHandler)
    router.route("/ctl").handler(emberHandler)
    router.route("/regression").handler(emberHandler)
    router.route().handler(emberHandler)

    return router
  }

  /**
   * Serializes with the camelCase Gson; callers replace null with Any() beforehand so the body
   * becomes an empty object instead of null.
   */
  internal fun SendResponse(context: RoutingContext, responseData: Any?) {
    context.response()
      .putHeader("content-type", "application/json; charset=utf-8")
      .end(__Gson.toJson(responseData))
  }

  private fun RegisterGetRequest(router: Router, request: String, action: () -> Any?): Route {
    return router.route(HttpMethod.GET, request).handler(GetRequestHandler(action, this))
  }

  /**
   * reified lets T::class.java name the target type for decoding, and crossinline is needed
   * because action runs inside the handler lambda.
   */
  private inline fun <reified T : Any> RegisterGetRequestWithParam(router: Router, request: String, crossinline action: (T) -> Any?): Route {
    return router.route(HttpMethod.GET, request).handler {
      val param = it.request().getParam(PARAM)
      when (val result = action(__Gson.fromJson(param, T::class.java))) {
        is Unit, null -> SendResponse(it, Any())
        else -> SendResponse(it, result)
      }
    }
  }

  /**
   * Same decode-call-reply step as above, but inlined into an existing handler with the caller's
   * RoutingContext.
   */
  private inline fun <reified T : Any> MakeResult(context: RoutingContext, action: (T) -> Any?) {
    val param = context.request().getParam(PARAM)
    when (val result = action(__Gson.fromJson(param, T::class.java))) {
      is Unit, null -> SendResponse(context, Any())
      else -> SendResponse(context, result)
    }
  }

  @DelicateCoroutinesApi
  internal fun StartRalmeLor(settings: RalmeLorSettings) {
    __Settings = settings.copy(ReadWriteDuration = settings.ReadWriteDuration)
    val diagnosticContext = RalmeLorContext(settings, gpioMediator, controllersContainer, octopus)
    __CurrentDiagnosticClient = diagnosticContext
    val ralmeLorTask = diagnosticContext.Start()
    GlobalScope.launch(block = KeepLastResult(ralmeLorTask, this))
  }

  private fun StopRalmeLor() = __CurrentDiagnosticClient?.StopRalmeLor()

  private fun StopCurrentCheck() = __CurrentDiagnosticClient?.StopCurrentCheck()

  private fun FlushProgressData(): ProgressData? = __CurrentDiagnosticClient?.GetProgressData()

  internal fun SetDialogAnswer(answer: DialogAnswer) = __CurrentDiagnosticClient?.SetDialogAnswer(answer)

  private fun GetLastResult(): RalmeLorResult? = __LastRalmeLorResult

  internal fun ChangeLedState(newState: Led) = gpioMediator.SetLedState(newState.Location, newState.IsTurnedOn)

  private fun SwitchLedTask() = gpioMediator.SwitchLedTask(!gpioMediator.IsLedTaskEnabled)

  /**
   * Destructures the command into row and text. Display monitoring is switched off first so it
   * doesn't overwrite the text. The cursor address is row times 64: row 0 starts at 0 and row 1 at
   * 64.
   */
  internal fun DisplaySetText(command: DisplayCommand) {
    val (row, text) = command
    gpioMediator.display.SwitchDisplayMonitoring(false)
    gpioMediator.display.ClearLine(row)
    gpioMediator.display.SetPosition((row * 64).toByte())
    gpioMediator.display.WriteText(text)
  }

  private fun DisplayClear() {
    gpioMediator.display.SwitchDisplayMonitoring(false)
    gpioMediator.display.Clear()
  }

  /**
   * Turns monitoring back on, which DisplaySetText and DisplayClear switch off.
   */
  private fun ShowIp() {
    gpioMediator.display.SwitchDisplayMonitoring(true)
  }

  /**
   * Returns the identified device name, or the localized IdentifyDeviceFailed text when the port
   * is unknown, identification fails or anything is thrown. For ports other than USB and EXT, the
   * Octopus board is switched to all HDD ports and given 300 ms before identifying. The finally
   * block clears it only when the counter drops to zero. Example: two overlapping calls raise it
   * to 2; the first to finish leaves 1 and clears nothing, the second reaches 0 and calls
   * TryClear.
   */
  internal fun IdentifyDevice(portId: NameId.PortId): String {

    if (portId.Type != PortType.USB && portId.Type != PortType.EXT) {
      // Locking the counter keeps the increment with HddAllPorts and the decrement with TryClear
      // from interleaving; the 300 ms sleep is held inside the lock, so concurrent starts follow
      // one another.
      synchronized(__IdentifyCounter) {
        __IdentifyCounter.incrementAndGet()
        octopus?.HddAllPorts()
        Helper.ThreadSleep(300)
      }
    }
    return try {
      // This early return still runs the finally block, so the counter is decremented for an
      // unknown port too.
      val port = controllersContainer.Ports.firstOrNull { it.id == portId } ?: return GetString("IdentifyDeviceFailed")
      val result = ralmeLor.checks.IdentifyDevice(port, NeverStopped)
      // A drive that reported ready gets a safe power-down; otherwise power is simply cut.
      if (result.waitReadyResult) port.SafePowerDown(false) else port.SwitchPower(false)
      result.device?.name ?: GetString("IdentifyDeviceFailed")
    }
    catch (ignored: Throwable) {
      GetString("IdentifyDeviceFailed")
    }
    finally {
      if (portId.Type != PortType.USB && portId.Type != PortType.EXT) {
        synchronized(__IdentifyCounter) {
          if (__IdentifyCounter.decrementAndGet() <= 0) {
            octopus?.TryClear()
          }
        }
      }
    }
  }

  private fun GetLogItems(startIndex: Int) = LogData(__CurrentDiagnosticClient?.GetLogItems(startIndex) ?: emptyList())

  private fun GetSubLogData(params: GetSubLogDataParams) =
    __CurrentDiagnosticClient?.GetSubLog(params.ParentRow, params.StartIndex) ?: SubLogData.Default

  private fun GetResultSubLogData(params: GetSubLogDataParams) =
    __LastRalmeLorResult?.log?.GetSubLog(params.ParentRow, params.StartIndex) ?: SubLogData.Default

  private fun GetCtlDataModel() = CtlPageData(gpioMediator)

  internal fun SetPortPower(portPower: PortPower) = gpioMediator.SetPower(portPower.Location, portPower.Power)

  internal fun SetPortMeasureState(portMeasure: PortMeasure) =
    gpioMediator.SwitchCurrentMeasure(portMeasure.Location, portMeasure.Measure)

  private fun ReadMeasureOnPort() = AverageMeasureOnPort(gpioMediator.currentMeter.averageI5, gpioMediator.currentMeter.averageI12)

  /**
   * Returns one sector's bytes, or an empty array when the port's identify result is not Ok, the
   * sector lies past endLba or anything throws. A missing port makes port!! throw, which is logged
   * and also yields an empty array.
   */
  internal fun ReadSector(readSectorModel: ReadSectorModel): ByteArray {
    val port = controllersContainer.GetPort(readSectorModel.PortId)
    return try {
      val result = port!!.PowerOnAndIdentify()
      // Sector numbers up to and including endLba are allowed; only larger ones are refused.
      if (port.device.endLba < readSectorModel.SectorNumber) {
        return ByteArray(0)
      }
      if (result != DiskResult.Ok) {
        return ByteArray(0)
      }
      // Reads a one-sector block, copies sectorSize bytes out of it and returns the buffer to
      // CopyBufferManager.
      val sectorBuffer = port.ReadSectors(Block(readSectorModel.SectorNumber, 1))
      val sector = Helper.GetBytesFromByteBuffer(sectorBuffer.Buffer(), port.device.sectorSize.toInt())
      CopyBufferManager.Instance().Free(sectorBuffer)
      sector
    }
    catch (e: Throwable) {
      TalvodorLogger.Write(e)
      ByteArray(0)
    }
  }

  private fun SkipPort() = __CurrentDiagnosticClient?.GetSCAndElecticData()?.IsSkippedPort?.set(true)

  private fun SkipCheck() = __CurrentDiagnosticClient?.GetSCAndElecticData()?.IsSkippedCheck?.set(true)

  private fun SkipShortCircuit() = __CurrentDiagnosticClient?.GetSCAndElecticData()?.IsSkippedSC?.set(true)

  /**
   * SCAndElectricWaitStatus.Default is returned when no run exists or it has no short-circuit
   * data.
   */
  private fun GetShortCircuitWaitStatus(): SCAndElectricWaitStatus {
    return __CurrentDiagnosticClient?.GetSCAndElecticData()?.DialogStatus ?: SCAndElectricWaitStatus.Default
  }

  private fun ContinueShortCircuit() {
    __CurrentDiagnosticClient?.GetSCAndElecticData()?.Resume()
  }

  /**
   * Empty string when there is no run or no short-circuit data.
   */
  private fun GetSCAndElectricTestPortName() = __CurrentDiagnosticClient?.GetSCAndElecticData()?.portName ?: ""

  private fun GetProcessorStressParams() = MPrimeHelper.GetProcessorStressParams()

  /**
   * Null when no run exists, which the route turns into an empty object.
   */
  private fun IsCheckTimeOver(): Boolean? = __CurrentDiagnosticClient?.IsCheckTimeOver

  private fun GetSettings() = __Settings

  /**
   * Closes any existing board first, so at most one is open. Enabling creates a new board with the
   * stored timeout; on failure the error is logged, the board reset to null and false returned.
   * Disabling also returns false, so the result tells whether a board is now active.
   */
  private fun SetOctopusMode(mode: Boolean): Boolean {
    return if (mode) try {
      __Octopus?.close()
      __Octopus = OctoBoard.Create(__Settings.OctopusGeneralTimeout)
      true
    }
    catch (e: Throwable) {
      TalvodorLogger.Write(e)
      __Octopus?.close()
      __Octopus = null
      false
    }
    else {
      __Octopus?.close()
      __Octopus = null
      false
    }
  }

  /**
   * Reports whether a board currently exists, not whether it works.
   */
  private fun GetOctopusMode() = __Octopus != null

  private fun ProductVersion() = UnitImplementation.ProductVersion

  // Returns the same full product version as ProductVersion
  private fun ShortProductVersion() = UnitImplementation.ProductVersion
}
