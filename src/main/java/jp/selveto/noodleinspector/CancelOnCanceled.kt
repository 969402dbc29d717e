/*
 * Cancels the waiting coroutine when a task reports cancellation, with no cause attached.
 */
package jp.selveto.noodleinspector

import com.google.android.gms.tasks.OnCanceledListener
import kotlinx.coroutines.CancellableContinuation

internal class CancelOnCanceled<T>(private val cont: CancellableContinuation<T?>) : OnCanceledListener {
    override fun onCanceled() {
        cont.cancel(null)
    }
}
