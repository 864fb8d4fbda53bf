package ralmeLor

import io.vertx.core.Handler
import io.vertx.ext.web.RoutingContext

/**
 * Runs action on every request and sends what it returns.
 */
class GetRequestHandler(
    private val action: () -> Any?,
    private val sender: RalmeLor) :
    Handler<RoutingContext> {
    override fun handle(event: RoutingContext) {
        // A null result is answered with an empty object
        sender.SendResponse(event, action() ?: Any())
    }
}
