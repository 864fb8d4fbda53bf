/*
 * Awaits a RalmeLor task and stores its result in the sender's __LastRalmeLorResult; if the task
 * failed, await rethrows and nothing is stored.
 */
package ralmeLor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import ralmeLor.clientDataModels.RalmeLorResult

class KeepLastResult(private val ralmeLorTask: Deferred<RalmeLorResult>,
                                   private val sender: RalmeLor
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        sender.__LastRalmeLorResult = ralmeLorTask.await()
    }
}
