package ralmeLor.checks

import ralmeLor.common.NameId.PortId

internal object PortsCheckRunCheckForGroupClosure4 : (PortId) -> CharSequence {

    override fun invoke(port: PortId): CharSequence = port.ToStringUI()

}
