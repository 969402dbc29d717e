/*
 * Resumes a suspended coroutine with a nullable result, ignoring calls after it completes.
 */
package jp.selveto.noodleinspector

import kotlinx.coroutines.CancellableContinuation

internal class ResumeOnSuccess<T>(private val cont: CancellableContinuation<T?>) : (T?) -> Unit {
    override fun invoke(p1: T?) {
        if (cont.isActive) cont.resumeWith(Result.success(p1))
    }

}
