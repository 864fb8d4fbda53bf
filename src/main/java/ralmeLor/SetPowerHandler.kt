/*
 * Request body handler: it parses the body text as a JSON PortPower, passes it to
 * diagnose.SetPortPower, then replies with Unit; a parse error throws before any reply is sent.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext
import ralmeLor.clientDataModels.PortPower

class SetPowerHandler(private val sender: RalmeLor,
                               private val context: RoutingContext,
                               private val diagnose: RalmeLor
) : Handler<io.vertx.core.buffer.Buffer> {
    override fun handle(event: Buffer) {
        val data =sender.__Gson.fromJson(event.toString(), PortPower::class.java)
        diagnose.SetPortPower(data)
        sender.SendResponse(context, Unit)
    }
}
