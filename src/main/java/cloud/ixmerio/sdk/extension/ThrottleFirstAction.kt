/*
 * Throttles events. A call forwards its event in a newly launched job, and that job then waits
 * delayInMs. Any call arriving before the job completes is dropped.
 */
package cloud.ixmerio.sdk.extension

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ThrottleFirstAction<T>(
    private val job: Ref.ObjectRef<Job>,
    private val coroutineScope: CoroutineScope,
    private val destination: (T) -> Unit,
    private val delayInMs: Long
) : Function1<T, Unit> {
    override fun invoke(event: T) {
        // With a 300 ms delay, calls at 0, 100 and 350 ms forward the first and third events and
        // drop the second.
        if (job.element == null || job.element?.isCompleted == true) {
            job.element = coroutineScope.launch {
                destination(event)
                delay(delayInMs)
            }
        }
    }
}
