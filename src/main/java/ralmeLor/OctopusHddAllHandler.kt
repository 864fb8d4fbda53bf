/*
 * Answers the request with the result of HddAllPorts on diagnose.octopus, or with an empty object
 * when octopus is null or the call returns null.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.ext.web.RoutingContext

class OctopusHddAllHandler(private val sender: RalmeLor,
                            private val diagnose: RalmeLor
) : Handler<io.vertx.ext.web.RoutingContext> {
    override fun handle(event: RoutingContext) {
        sender.SendResponse(event, diagnose.octopus?.run {
            HddAllPorts()
        } ?: Any())
    }
}
