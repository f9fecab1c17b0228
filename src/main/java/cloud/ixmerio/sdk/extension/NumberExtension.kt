/*
 * Converts dp to pixels using the context's display density; for example, 10 dp at density 2.0
 * gives 20.0.
 */
package cloud.ixmerio.sdk.extension

import android.content.Context
import android.util.TypedValue

internal fun Int.dpToPx(context: Context): Float {
    val pixel = this.toFloat()
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        pixel, context.resources.displayMetrics
    )
}
