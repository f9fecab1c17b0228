/*
 * Hosts a single preview inside a three-page horizontal pager so it can be swiped aside: page 1
 * holds the preview and pages 0 and 2 are empty. The public setters, start and release only write
 * into LiveData fields. The adapter built here reads those fields through its property object and
 * pushes each value into the preview while the preview page is attached. A page-change callback
 * snaps short drags back to page 1, and a page transformer shrinks and fades pages as they move.
 * Call the public methods on the main thread, since LiveData setValue requires it.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.viewpager2.widget.ViewPager2
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

class IxmeRioSwipePreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle : Int = 0) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Inflating with this as root attaches the layout to this view; the lazy value is first forced
     * when init reads pager.
     */
    private val view by lazy { inflate(context, R.layout.view_preview_swipe_ixmerio, this) }

    internal val pager by lazy { view.findViewById<ViewPager2>(R.id.previewPager) }

    internal val lifecycleOwnerLiveData = MutableLiveData<LifecycleOwner>()
    internal val startLiveData = MutableLiveData<Pair<String?, String?>>()
    internal val releaseLiveData = MutableLiveData<Boolean>()
    internal val onCloseListenerLiveData = MutableLiveData<IxmeRioPreview.OnCloseListener>()
    internal val onClickListenerLiveData = MutableLiveData<OnClickListener?>()

    /**
     * Set by the adapter when the preview page is attached to the window and reset to null when it
     * is detached, so preview is null while no preview page is attached.
     */
    internal val _preview = AtomicReference<IxmeRioPreview?>()

    val preview: IxmeRioPreview? get() = _preview.get()

    private val adapter by lazy {
        // Each getter forwards a field of this view, so the adapter always reads the live LiveData
        // objects and the pager; the release flag is exposed under the name muted.
        IxmeRioSwipePreviewPager(object : IxmeRioSwipePreviewPagerProperty {
            override val previewRef: AtomicReference<IxmeRioPreview?>
                get() = this@IxmeRioSwipePreview._preview
            override val clickListener: LiveData<OnClickListener?>
                get() = this@IxmeRioSwipePreview.onClickListenerLiveData
            override val previewView: View
                get() = pager
            override val campaignInfo: LiveData<Pair<String?, String?>>
                get() = this@IxmeRioSwipePreview.startLiveData
            override val closeListener: LiveData<IxmeRioPreview.OnCloseListener>
                get() = this@IxmeRioSwipePreview.onCloseListenerLiveData
            override val lifecycleOwner: LiveData<LifecycleOwner>
                get() = this@IxmeRioSwipePreview.lifecycleOwnerLiveData
            override val muted: LiveData<Boolean>
                get() = this@IxmeRioSwipePreview.releaseLiveData
            override val parent: View
                get() = this@IxmeRioSwipePreview
        })
    }

    init {
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            val pageEdgeThreshold = 0.5F
            // Rewritten by every scroll callback on positions 0 and 1 and read when a page is
            // selected.
            var shouldWrap = true;
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // A drag of less than half a page keeps shouldWrap true. Dragging from page 1
                // toward page 2 by 30% reports position 1 with offset 0.3, which is below 0.5, so
                // true; the same drag toward page 0 reports position 0 with offset 0.7, which is
                // above 0.5, also true.
                when (position) {
                    0 -> {
                        shouldWrap = positionOffset > 1 - pageEdgeThreshold
                    }
                    1 -> {
                        shouldWrap = positionOffset < pageEdgeThreshold
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // A true flag animates back to page 1; a drag past the midpoint leaves the side
                // page selected.
                if (shouldWrap) {
                    pager.setCurrentItem(1, true)
                }
            }
        })

        pager.setPageTransformer { page, position ->
            val pageWidth = page.width
            val pageHeight = page.height
            if (position < -1) {
                page.alpha = 0f
            } else if (position <= 1) { // [-1,1]
                // Scale falls from 1 at the centre to a floor of 0.8 once a page is 0.2 away.
                // Example: position 0.1 on a 1000x2000 page gives scale 0.9, vertical margin 100,
                // horizontal margin 50 and translationX 50 + 50 = 100; alpha below maps scale
                // 0.8..1 linearly onto 0.95..1, so 0.975 here.
                val scaleFactor = 0.8f.coerceAtLeast(1 - abs(position))
                val vertMargin = pageHeight * (1 - scaleFactor) / 2
                val horzMargin = pageWidth * (1 - scaleFactor) / 2
                page.translationX =
                    if (position < 0) horzMargin - vertMargin / 2 else horzMargin + vertMargin / 2

                // scaling
                page.scaleX = scaleFactor
                page.scaleY = scaleFactor

                // fading
                page.alpha = 0.95f + (1 - 0.95f) * ((scaleFactor - 0.8f) / (1 - 0.8f))
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.alpha = 0f
            }
        }

        pager.adapter = adapter
        // The items are Unit placeholders and only their count matters. Selecting page 1 in the
        // commit callback runs once the three items exist, so the pager opens on the preview.
        adapter.submitList(listOf(Unit, Unit, Unit)) {
            pager.setCurrentItem(1, false)
        }
    }

    /**
     * A true flag makes an attached preview release itself. The null keys keep a later attach from
     * restarting it, because the adapter skips null keys.
     */
    fun release() {
        releaseLiveData.value = true
        startLiveData.value = null to null
        visibility = View.GONE
    }

    fun setLifecycleObserver(owner: LifecycleOwner) {
        lifecycleOwnerLiveData.value = owner
    }

    fun setOnCloseListener(listener: IxmeRioPreview.OnCloseListener) {
        onCloseListenerLiveData.value = listener
    }

    fun setOnPreviewClickListener(listener: OnClickListener) {
        onClickListenerLiveData.value = listener
    }

    fun start(
        accessKey: String?,
        campaignKey: String?,
    ) {
        // Jumping to page 1 without animation brings the preview page back if it was swiped away.
        // The keys are posted last: an attached preview receives them at once, and a detached one
        // receives them when it is next attached, since LiveData hands its latest value to a newly
        // added observer.
        pager.setCurrentItem(1, false)
        visibility = View.VISIBLE
        releaseLiveData.value = false
        startLiveData.value = accessKey to campaignKey
    }
}
