/*
 * Check results with their log; the final result joins the non-null results, so null entries are
 * skipped.
 */
package ralmeLor.clientDataModels

import ralmeLor.progress.CheckResult
import ralmeLor.progress.CheckType
import ralmeLor.progress.log.LogContainer

class RalmeLorResult(results: Map<CheckType, CheckResult?>, val log: LogContainer) {
    val finalResult = CheckResult.Join(results.values.filterNotNull())
}
