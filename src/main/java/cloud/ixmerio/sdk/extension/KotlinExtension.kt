package cloud.ixmerio.sdk.extension

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Returns a function that passes an event on to [destinationFunction] only when no earlier
 * event is still inside its throttling window; events arriving within the window are dropped.
 *
 * @param delayInMs The duration in milliseconds of the throttling window that starts with each
 * forwarded event. Defaults to 300L.
 * @param coroutineScope The [CoroutineScope] in which the forwarding and the waiting are launched.
 * @param destinationFunction The action performed with the first event of each throttling window.
 * @return A function that forwards at most one event per `delayInMs` window.
 */
fun <T> throttleFirst(
    delayInMs: Long = 300L,
    coroutineScope: CoroutineScope,
    destinationFunction: (T) -> Unit
): (T) -> Unit {
    // This holder keeps the last launched job and is shared by every call of the returned
    // function. It starts empty, so the first event always passes.
    val job = Ref.ObjectRef<Job>()
    return ThrottleFirstAction(job, coroutineScope, destinationFunction, delayInMs)
}

/**
 * Returns a function that passes on only the last of a burst of events, [delayInMs] after it.
 */
internal fun debounce(
    delayInMs: Long = 300L,
    coroutineScope: CoroutineScope,
    destination: (Any?) -> Unit
): (Any?) -> Unit = DebounceAction(Ref.ObjectRef(), coroutineScope, delayInMs, destination)
