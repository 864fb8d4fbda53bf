/*
 * Parses the JSON body with Gson into an untyped value, passes it to action and answers the stored
 * context with the result, or with an empty object if it is null.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext

class PostRequestHandler(private val sender: RalmeLor,
                            private val action: (Any?) -> Any?,
                            private val context: RoutingContext
) : Handler<io.vertx.core.buffer.Buffer> {
    override fun handle(event: Buffer) {
        val answer = sender.__Gson.fromJson(event.toString(), Any::class.java)
        sender.SendResponse(context, action(answer) ?: Any())
    }
}
