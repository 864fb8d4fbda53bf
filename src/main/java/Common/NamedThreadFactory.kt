/*
 * Delegates thread creation and renames each returned thread to Name plus a counter from 1, such
 * as "Pool - 1"; a null thread passes through unnamed.
 */
package common

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory (
    val Name: String,
    private val __Factory: ThreadFactory) : ThreadFactory {
    
    private val __ThreadNumber = AtomicInteger(1)
    
    override fun newThread(r: Runnable) = __Factory.newThread(r)?.apply {
        name = "$Name - ${__ThreadNumber.andIncrement}"
    }
}
