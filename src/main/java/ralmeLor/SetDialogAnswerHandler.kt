/*
 * Parses the JSON body into a DialogAnswer with the sender's Gson and hands it to
 * diagnose.SetDialogAnswer. It answers the stored context with the returned value, or with an
 * empty object when that is null.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext
import ralmeLor.progress.dialog.DialogAnswer

class SetDialogAnswerHandler(private val sender: RalmeLor,
                                private val context: RoutingContext,
                                private val diagnose: RalmeLor
) : Handler<io.vertx.core.buffer.Buffer> {
    override fun handle(event: Buffer) {
        val data =sender.__Gson.fromJson(event.toString(), DialogAnswer::class.java)
        sender.SendResponse(context, diagnose.SetDialogAnswer(data) ?: Any())
    }
}
