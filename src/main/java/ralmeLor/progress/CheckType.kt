/*
 * Lists the checks that can be run and maps each one to the routine that performs it. RunCheck is
 * the single dispatch point: given a type and the check-scoped interactor, it calls the matching
 * routine and returns its result.
 */
package ralmeLor.progress

import ralmeLor.checks.ComPortChecker
import ralmeLor.checks.DisplayCheck
import ralmeLor.checks.ExtPcieCheck
import ralmeLor.checks.FanPortCheck
import ralmeLor.checks.GPIOSoundCheck
import ralmeLor.checks.IpResetButtonTest
import ralmeLor.checks.OperationLEDsCheck
import ralmeLor.checks.PortsCheck
import ralmeLor.checks.ProductionConfiguratrionCheck
import ralmeLor.checks.SDAdapterCheck
import ralmeLor.checks.ShortCircuitAndMeasuredCheck
import ralmeLor.checks.StressTest
import ralmeLor.checks.WriteProtectionCheck

/**
 * Each key is spelled the same as its constant, but the two are separate, so renaming a constant
 * does not change its key.
 */
enum class CheckType(val userStringKey : String) {
	WriteProtection("WriteProtection"),
	ShortCircuitAndCM("ShortCircuitAndCM"),
	ExtPcie("ExtPcie"),
	Ports("Ports"),
	OperationLEDs("OperationLEDs"),
	LCDTest("LCDTest"),
	GPIOSound("GPIOSound"),
	COMPort("COMPort"),
	FANPort("FANPort"),
	StressTest("StressTest"),
	ProductionConfiguration("ProductionConfiguration"),
	MicroSDAdapterCheck("MicroSDAdapterCheck"),
	IpReset("IpReset");

	companion object {
		internal suspend fun RunCheck(check : CheckType, interactor : CheckInteractor) : CheckResult? {
			// The when is exhaustive over the enum with no else, so a new constant will not
			// compile until it gets a branch here; a null result passes straight through to the
			// caller.
			return when (check) {
				WriteProtection              -> WriteProtectionCheck(interactor)
				ShortCircuitAndCM            -> ShortCircuitAndMeasuredCheck(interactor)
				ExtPcie                      -> ExtPcieCheck(interactor)
				Ports                        -> PortsCheck(interactor)
				OperationLEDs                -> OperationLEDsCheck(interactor)
				LCDTest                      -> DisplayCheck(interactor)
				GPIOSound                    -> GPIOSoundCheck(interactor)
				COMPort                      -> ComPortChecker(interactor)
				MicroSDAdapterCheck          -> SDAdapterCheck(interactor)
				FANPort                      -> FanPortCheck(interactor)
				StressTest                   -> StressTest(interactor)
				ProductionConfiguration      -> ProductionConfiguratrionCheck(interactor)
				IpReset                      -> IpResetButtonTest(interactor)
			}
		}
	}
}
