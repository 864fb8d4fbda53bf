/*
 * Exposes the given product version, a new GpioImpl, and a ControllersContainer wrapping the
 * controllers that UnitCore's mediator returns during construction.
 */
package fenroBex

import MeltaNix.UnitCore

import ralmeLor.common.IUnitImplementation

class UnitImplementation(override val ProductVersion: String) : IUnitImplementation {

	override val GPIO = GpioImpl()

	override val controllers: ControllersContainer

	init {
		val mediator = UnitCore.Instance().Mediator()

		controllers = ControllersContainer(mediator.GetControllers())
	}
}
