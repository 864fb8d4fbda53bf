/*
 * Request body handler marked @DelicateCoroutinesApi, so code using it needs opt-in too: it parses
 * the body as JSON RalmeLorSettings, passes them to diagnose.StartRalmeLor, then replies with
 * Unit.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext
import kotlinx.coroutines.DelicateCoroutinesApi
import ralmeLor.settings.RalmeLorSettings

@DelicateCoroutinesApi
class StartHandler(private val sender: RalmeLor,
                               private val context: RoutingContext,
                               private val diagnose: RalmeLor
) : Handler<io.vertx.core.buffer.Buffer> {
    override fun handle(event: Buffer) {
        val data =sender.__Gson.fromJson(event.toString(), RalmeLorSettings::class.java)
        diagnose.StartRalmeLor(data)
        sender.SendResponse(context, Unit)
    }
}
