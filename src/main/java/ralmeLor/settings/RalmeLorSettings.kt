/*
 * Bundles the configuration for a check run into one immutable value with a default for every
 * field: which checks to run, numeric thresholds and durations, current-measurement settings per
 * voltage, PCI Express bus generation and width, per-port settings and a power-display flag.
 * Callers get the defaults by constructing it with no arguments and override single fields with
 * named arguments or copy().
 */
package ralmeLor.settings

import ralmeLor.checks.MPrimeHelper
import ralmeLor.common.NameId
import ralmeLor.progress.CheckType

/**
 * Each default is evaluated anew on every constructor call that omits it, so
 * CriticalProcessorTemperature calls MPrimeHelper each time and selectedChecks defaults to every
 * CheckType value in declaration order. As a data class, equality and copy() cover all fields,
 * including the port map, and a PortId missing from PortsSettings gives null on lookup.
 */
data class RalmeLorSettings(
        val selectedChecks: List<CheckType> = CheckType.values().toList(),

        val EthernetMinSpeed: Int = 1100,
        val MinTabletSpeed: Int = 30,                    //30
        val MinWifiAdapterSpeed: Double = 1.5,
        val StressTestDuration: Int = 5,
        val ReadWriteDuration: Int = 3,

        val StorageDeviceSettings: PortSettings = PortSettings(1550, 350),

        val OctopusGeneralTimeout: Int = 5,

        val MC5V: CurrentMeasureSettings = CurrentMeasureSettings(5, 400, 600),
        val MC12V: CurrentMeasureSettings = CurrentMeasureSettings(12, 450, 650),
        val octopusMC5V_A: CurrentMeasureSettings = CurrentMeasureSettings(5, 40, 80),
        val octopusMC12V_A: CurrentMeasureSettings = CurrentMeasureSettings(12, 40, 80),
        val octopusMC5V_B: CurrentMeasureSettings = CurrentMeasureSettings(5, 350, 450),
        val octopusMC12V_B: CurrentMeasureSettings = CurrentMeasureSettings(12, 350, 450),
        val octopusMC5V_C: CurrentMeasureSettings = CurrentMeasureSettings(5, 800, 900),
        val octopusMC12V_C: CurrentMeasureSettings = CurrentMeasureSettings(12, 800, 900),

        val systemCurrentUnderLoad: CurrentMeasureSettings = CurrentMeasureSettings(0, 3500, 5500),

        val systemCurrentWithoutLoad: CurrentMeasureSettings = CurrentMeasureSettings(0, 1500, 2300),

        val CriticalProcessorTemperature: Int = MPrimeHelper.GetProcessorCriticalTemperature(),

        val extPciExpressBusGen: Int = 2,
        val extPciExpressBusWidth: Int = 4,

        val PortsSettings: Map<NameId.PortId, PortSettings> = hashMapOf(
                Pair(NameId.PortId.SATA1, PortSettings(150, 150)),
                Pair(NameId.PortId.SATA2, PortSettings(150, 150)),
                Pair(NameId.PortId.SATA3, PortSettings(150, 150)),
                Pair(NameId.PortId.SATA4, PortSettings(150, 150)),
                Pair(NameId.PortId.SATA5, PortSettings(150, 150)),
                Pair(NameId.PortId.SATA6, PortSettings(150, 150)),
                Pair(NameId.PortId.USB1, PortSettings(150, 85)),
                Pair(NameId.PortId.USB2, PortSettings(150, 85)),
                Pair(NameId.PortId.IDE, PortSettings(20, 20)),
                Pair(NameId.PortId.EXT, PortSettings(650, 650))
        ),
        val showPower : Boolean = false //Отображение потребления энергии

)
