/*
 * Debounces events. Each call cancels the pending job held in the shared Ref and launches a new
 * one, so destination gets only the last event, once delayInMs passes without another call.
 */
package cloud.ixmerio.sdk.extension

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DebounceAction(
    private val job: Ref.ObjectRef<Job>,
    private val coroutineScope: CoroutineScope,
    private val delayInMs: Long,
    private val destination: (Any?) -> Unit,
) : Function1<Any?, Unit> {
    override fun invoke(event: Any?) {
        if (job.element != null) {
            job.element?.cancel()
        }
        // With a 300 ms delay, calls at 0 and 200 ms deliver only the second event, at 500 ms.
        job.element = coroutineScope.launch {
            delay(delayInMs)
            destination(event)
        }
    }
}
