/*
 * Adapts a fixed three-item list into pager pages, building the middle position as the preview
 * page and the others as empty pages. Nothing is bound in onBindViewHolder. Instead, while the
 * preview page is attached to the window, its holder observes the host's LiveData fields forever
 * and applies each value to its preview. On detach it removes those observers, clears the shared
 * preview reference, hides the host and releases the preview. The pager's dimension ratio follows
 * the ratio the preview reports.
 */
package cloud.ixmerio.sdk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class IxmeRioSwipePreviewPager(val property: IxmeRioSwipePreviewPagerProperty) :
    ListAdapter<Unit, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<Unit>() {
        /**
         * Every item is Unit, so all items compare equal and only a change in list size produces
         * updates.
         */
        override fun areItemsTheSame(oldItem: Unit, newItem: Unit): Boolean = true
        override fun areContentsTheSame(oldItem: Unit, newItem: Unit): Boolean = true
    }) {
    companion object {
        private const val PAGE_WRAPPER = 0
        private const val PAGE_PREVIEW = 1
    }

    inner class PreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val preview: IxmeRioPreview = itemView.findViewById(R.id.preview)
        init {
            // Applies the ratio to the pager's layout params and reassigns them so the pager is
            // laid out again; if those params are not ConstraintLayout params the ratio is
            // ignored.
            preview.setOnDimensionRatioListener(object : IxmeRioPreview.OnDimensionRatioListener {
                override fun onRatio(ratio: String) {
                    val layoutParams = property
                        .previewView
                        .layoutParams as? ConstraintLayout.LayoutParams ?: return
                    layoutParams.dimensionRatio = ratio
                    property.previewView.layoutParams = layoutParams
                }
            })
        }

        /**
         * Observers are kept as fields so the exact instances added on attach can be removed on
         * detach.
         */
        val lifecycleOwnerObserver = Observer<LifecycleOwner> {
            bindLifecycleOwner(this, it)
        }
        val startObserver = Observer<Pair<String?,String?>> {
            bindStart(this, it)
        }
        val releaseObserver = Observer<Boolean> {
            bindRelease(this, it)
        }

        private fun bindRelease(holder: PreviewViewHolder, isRelease: Boolean) {
            // False is ignored, so clearing the release flag in start leaves the preview
            // untouched.
            if (isRelease) {
                holder.preview.release()
            }
        }

        val closeListenerObserver = Observer<IxmeRioPreview.OnCloseListener> {
            bindCloseListener(this, it)
        }

        private fun bindCloseListener(holder: PreviewViewHolder, listener: IxmeRioPreview.OnCloseListener) {
            holder.preview.setOnCloseListener(listener)
        }

        private fun bindStart(holder: PreviewViewHolder, pair: Pair<String?, String?>) {
            val (accessKey, campaignKey) = pair
            // Returns if either key is null; release posts a null pair, so a preview re-attached
            // after release is not started again.
            accessKey ?: return
            campaignKey ?: return
            holder.preview.start(accessKey, campaignKey)
        }

        private fun bindLifecycleOwner(holder: PreviewViewHolder, lifecycleOwner: LifecycleOwner) {
            holder.preview.setLifecycleObserver(lifecycleOwner)
        }

        val clickListenerObserver = Observer<View.OnClickListener?> {
            bindClickListener(this, it)
        }
        private fun bindClickListener(holder: PreviewViewHolder, listener: View.OnClickListener?) {
            holder.preview.setOnClickListener(listener)
        }
    }

    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Only position 1 gets the preview type; positions 0 and 2 get the empty type.
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            PAGE_PREVIEW -> PAGE_PREVIEW
            else -> PAGE_WRAPPER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            PAGE_PREVIEW -> PreviewViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_preview_wrapper_ixmerio, parent, false))
            else -> EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_empty_ixmerio, parent, false))
        }
    }

    // Left empty because values reach the preview through the observers added in
    // onViewAttachedToWindow.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        when (holder) {
            is IxmeRioSwipePreviewPager.PreviewViewHolder -> {
                // observeForever is not tied to a lifecycle and delivers each LiveData's current
                // value right away. So on every attach the preview receives the latest keys,
                // lifecycle owner, release flag and listeners. Each call here must be matched by a
                // removal in onViewDetachedFromWindow.
                property.previewRef.set(holder.preview)
                property.campaignInfo.observeForever(holder.startObserver)
                property.lifecycleOwner.observeForever(holder.lifecycleOwnerObserver)
                property.muted.observeForever(holder.releaseObserver)
                property.closeListener.observeForever(holder.closeListenerObserver)
                property.clickListener.observeForever(holder.clickListenerObserver)
            }
            is IxmeRioSwipePreviewPager.EmptyViewHolder -> {

            }
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        when (holder) {
            is IxmeRioSwipePreviewPager.PreviewViewHolder -> {
                // Removing the same instances stops the host's LiveData from updating the detached
                // holder or keeping it reachable.
                property.campaignInfo.removeObserver(holder.startObserver)
                property.lifecycleOwner.removeObserver(holder.lifecycleOwnerObserver)
                property.muted.removeObserver(holder.releaseObserver)
                property.closeListener.removeObserver(holder.closeListenerObserver)
                property.clickListener.removeObserver(holder.clickListenerObserver)
                property.previewRef.set(null)
                // Any detach of the preview page hides the whole host and releases the preview;
                // the host stays hidden until start makes it visible again.
                property.parent.visibility = View.GONE
                holder.preview.release()
            }
            is IxmeRioSwipePreviewPager.EmptyViewHolder -> {

            }
        }
    }
}
