/*
 * Dispatchers.IO under a plain name, exposed to Java as a static field.
 */
package coroutines

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

@JvmField
val IOContext: CoroutineContext = Dispatchers.IO
