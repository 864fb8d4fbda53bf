package ralmeLor.checks

import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor

// These checks are not written yet: each ends in Error with that said in its log
private fun UnwrittenCheck(interactor: ICheckInteractor): CheckResult {
    interactor.LogError("CheckNotWritten")
    return CheckResult.Error
}

fun StressTest(interactor: ICheckInteractor) = UnwrittenCheck(interactor)

fun SDAdapterCheck(interactor: ICheckInteractor) = UnwrittenCheck(interactor)

fun ProductionConfiguratrionCheck(interactor: ICheckInteractor) = UnwrittenCheck(interactor)
