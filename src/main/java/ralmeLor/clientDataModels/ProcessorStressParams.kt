/*
 * Groups a temperature with package and core throttle counts.
 */
package ralmeLor.clientDataModels

class ProcessorStressParams(val Temperature: Int, val ThrottlePackageCount: Int, val ThrottleCoreCount: Int)
