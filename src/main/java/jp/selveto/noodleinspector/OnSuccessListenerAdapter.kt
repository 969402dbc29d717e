/*
 * Lets a Kotlin callback serve as a task success listener, passing the result through unchanged.
 */
package jp.selveto.noodleinspector

import com.google.android.gms.tasks.OnSuccessListener

internal class OnSuccessListenerAdapter<T>(private val function: (T?) -> Unit) : OnSuccessListener<T> {
    override fun onSuccess(result: T) {
        function(result)
    }
}
