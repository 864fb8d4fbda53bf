/*
 * Gives a port's UI text, taken from its ToStringUI.
 */
package ralmeLor.checks

import ralmeLor.common.NameId.PortId

internal object PortUIName : (PortId) -> CharSequence {

    override fun invoke(port: PortId): CharSequence = port.ToStringUI()

}
