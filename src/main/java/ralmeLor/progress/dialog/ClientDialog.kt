/*
 * Caches a dialog's answer, fetched once from a suspending source, and forwards closing to a
 * callback; answer and WaitAnswer share one CompletableDeferred.
 */
package ralmeLor.progress.dialog

import coroutines.IOContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class ClientDialog(private val __WaitAnswer: suspend () -> DialogAnswer, private val __Close: () -> Unit) {
    private val __Answer = CompletableDeferred<DialogAnswer>()
    val answer: Deferred<DialogAnswer>
        get() = GlobalScope.async(IOContext) {
            WaitAnswer()
        }
    suspend fun WaitAnswer(): DialogAnswer {
        if (__Answer.isCompleted) return __Answer.getCompleted()
        // complete keeps only the first value, so racing callers both return the first stored
        // answer.
        __Answer.complete(__WaitAnswer())
        return __Answer.getCompleted()
    }
    fun Close() = __Close()
}
