/*
 * A stop check that always answers false, so nothing stops.
 */
package ralmeLor

internal object NeverStopped : () -> Boolean {
    override fun invoke(): Boolean = false
}
