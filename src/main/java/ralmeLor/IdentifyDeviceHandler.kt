/*
 * Coroutine body for one web request: it parses the PARAM request parameter as a JSON port id with
 * the sender's Gson and replies with diagnose's IdentifyDevice result for that port.
 */
package ralmeLor

import io.vertx.ext.web.RoutingContext
import kotlinx.coroutines.CoroutineScope
import ralmeLor.common.NameId

class IdentifyDeviceHandler(private val sender: RalmeLor,
                                private val context: RoutingContext,
                                private val diagnose: RalmeLor
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val portId = sender.__Gson.fromJson(context.request().getParam(RalmeLor.PARAM), NameId.PortId::class.java)
        sender.SendResponse(context, diagnose.IdentifyDevice(portId))
    }
}
