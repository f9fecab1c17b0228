/*
 * Bundles the state a swipe preview pager shares with its pages: the click, close, campaign,
 * lifecycle-owner and mute values as LiveData, the current preview in an AtomicReference, and the
 * host views.
 */
package cloud.ixmerio.sdk

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import java.util.concurrent.atomic.AtomicReference

/**
 * What IxmeRioSwipePreview hands its pager adapter: the state each preview page observes.
 */
interface IxmeRioSwipePreviewPagerProperty {
    val previewRef: AtomicReference<IxmeRioPreview?>
    val clickListener: LiveData<View.OnClickListener?>
    val previewView: View
    val campaignInfo: LiveData<Pair<String?, String?>>
    val closeListener: LiveData<IxmeRioPreview.OnCloseListener>
    val lifecycleOwner: LiveData<LifecycleOwner>
    val muted: LiveData<Boolean>
    val parent: View
}
