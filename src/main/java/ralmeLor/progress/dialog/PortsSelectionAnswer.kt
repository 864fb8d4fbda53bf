/*
 * Dialog answer: the button pressed and the ports selected.
 */
package ralmeLor.progress.dialog

import ralmeLor.common.NameId.PortId

class PortsSelectionAnswer(val clickedButton: DialogButton, val selectedPorts: List<PortId>)
