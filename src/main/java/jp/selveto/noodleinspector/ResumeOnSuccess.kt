/*
 * Resumes a suspended coroutine with a nullable result, ignoring calls after it completes.
 */
package jp.selveto.noodleinspector

import kotlinx.coroutines.CancellableContinuation

internal class ResumeOnSuccess<T>(private val cont: CancellableContinuation<T?>) : (T?) -> Unit {
    override fun invoke(result: T?) {
        if (cont.isActive) cont.resumeWith(Result.success(result))
    }

}
