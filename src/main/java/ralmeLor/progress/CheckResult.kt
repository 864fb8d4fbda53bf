/*
 * Outcome of a check, with Join merging several.
 */
package ralmeLor.progress

enum class CheckResult {
    Success,
    Error,
    Stopped;

    companion object {
        /**
         * Stopped outranks Error, Error outranks Success; an empty collection joins to Success.
         */
        fun Join(results: Collection<CheckResult>): CheckResult = when {
            results.contains(Stopped) -> Stopped
            results.contains(Error) -> Error
            else -> Success
        }
    }
}
