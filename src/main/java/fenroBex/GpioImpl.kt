package fenroBex

import DalmeTix.GPIO.GPIOMediator
import DalmeTix.GPIO.IdeUnitState
import DalmeTix.GPIO.UnitState

import gpio.IdeGpioListener
import gpio.MainGpioListener
import gpio.display.GpioDisplay
import gpio.display.IDisplay
import gpio.measure.CurrentMeterImpl
import gpio.measure.ICurrentMeter

import kotlinx.coroutines.Deferred

import ralmeLor.common.IGpio
import ralmeLor.common.NameId.PortId

class GpioImpl : IGpio {

	override val IsWriteProtectionEnabled: Boolean
		get() = GetMainGpioState().isWriteProtectionEnabled

	override val display: IDisplay = GpioDisplay(GPIOMediator.Instance())

	override val currentMeter: ICurrentMeter
		get() = CurrentMeterImpl

	override fun SwitchCurrentMeasure(id: PortId, newValue: Boolean) {

		val currentMeter = currentMeter
		if (currentMeter.currentGpioIndexForMeasure == id.GPIOIndex) {
			if (!newValue) CurrentMeterImpl.StopMeasure()
		} else if (newValue) {
			CurrentMeterImpl.StopMeasure()

			var measurePort: Deferred<*>? = currentMeter.MeasurePortAsync(id.GPIOIndex, 0, 0)
			var counter = 0
			//Старт измерения тока происходит не сразу, поэтому пробуем несколько раз
			while (measurePort == null) {

				if (counter++ >= 10)
					return

				Thread.sleep(100)
				measurePort = currentMeter.MeasurePortAsync(id.GPIOIndex, 0, 0)
			}
		}
	}

	/**
	 * Считывает описание состояний основной платы
	 */
	override fun GetMainGpioState(): UnitState {
		return GPIOMediator.Instance().UnitState()
	}

	/**
	 * Считывает описания состояний контактов IDE модуля
	 */
	override fun GetIdeGpioState(): IdeUnitState {
		return GPIOMediator.Instance().IdeUnitState()
	}

	/**
	 * Включает/выключает светодиоды операции на основной плате
	 */
	override fun SwitchLedTask(enable: Boolean) {
		return GPIOMediator.Instance().SwitchLedTask(enable)
	}

	/**
	 * Возвращает, включены ли светодиоды операции на основной плате
	 */
	override val IsLedTaskEnabled: Boolean
		get() = GPIOMediator.Instance().IsLedTaskEnabled()

	/**
	 * Включает/выключает светодиод текущей операции порта
	 */
	override fun SetLedState(id: PortId, isTurnedOn: Boolean) {
		GPIOMediator.Instance().SetOperationLed(id.GPIOIndex, isTurnedOn)
	}

	/**
	 * Возвращает текущее состояние светодиода операции порта
	 */
	override fun GetLedState(id: PortId): Boolean {
		return GPIOMediator.Instance().GetOperationLed(id.GPIOIndex)
	}

	/**
	 * Устанавливает факт наличия сбоя питания порта
	 */
	override fun GetPowerFault(id: PortId): Boolean {
		return GPIOMediator.Instance().DevicePowerFault(id.GPIOIndex)
	}

	/**
	 * Возвращаем текущее состояние питания задействованного порта
	 */
	override fun GetPower(id: PortId): Boolean {
		return GPIOMediator.Instance().DevicePower(id.GPIOIndex)
	}

	/**
	 * Включает/выключает питание порта
	 */
	override fun SetPower(id: PortId, power: Boolean) {
		GPIOMediator.Instance().SetPower(id.GPIOIndex, power)
	}

	/**
	 * Включает/выключает мониторинг сбоев питания
	 */
	override fun SwitchPowerFaultMonitoring(enable: Boolean) {
		if (enable) {
			MainGpioListener.Start()
			IdeGpioListener.Start()
		} else {
			MainGpioListener.Stop()
			IdeGpioListener.Stop()
		}
	}
}
