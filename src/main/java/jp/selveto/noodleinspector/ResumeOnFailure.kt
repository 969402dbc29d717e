/*
 * Resumes a waiting coroutine by throwing a failed task's exception.
 */
package jp.selveto.noodleinspector

import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class ResumeOnFailure<T>(private val cont: CancellableContinuation<T?>) : OnFailureListener {
    override fun onFailure(exc: Exception) {
        // Skipped once the continuation has completed, since resuming it a second time would
        // throw.
        if (cont.isActive) cont.resumeWithException(exc)
    }

}
