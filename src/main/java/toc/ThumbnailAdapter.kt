package toc

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import com.ralralio.cotg.BaseActivity
import com.ralralio.cotg.viewer.navigation.FileImageView
import com.objectiflune.captureonthego.R
import com.ralralio.media.roundToPixels
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * An adapter that draws document page thumbnails.
 *
 * @param activity   the activity hosting the thumbnails.
 * @param docBaseDir the base directory of the document, which holds the thumbnail directory.
 * @param pageCount  the number of pages in the document.
 */
internal class ThumbnailAdapter(activity: BaseActivity,
                                private val docBaseDir: File,
                                var pageCount: Int,
                                var twoPageMode: Boolean,
                                private val layoutCreator: (Int, Int) -> ViewGroup.LayoutParams) : BaseAdapter() {
    /** The density factor taken into account when scaling the user-scaled image. */
    internal val density: Float

    /**
     * A weak reference to the activity, used when loading the thumbnails.
     */
    private val activityRef: WeakReference<CoroutineScope>

    /**
     * The thumbnail bitmap height.
     *
     *
     * This value is set automatically in [getView].
     */
    internal var thumbHeight = -1

    init {
        density = activity.resources.displayMetrics.density
        activityRef = WeakReference(activity)
    }

    override fun getCount(): Int {
        // For example, 5 pages give (5 + 1 + 0) / 2 = 3 spreads and 4 pages give (4 + 1 + 1) / 2 =
        // 3 spreads.
        return if (twoPageMode) (pageCount + 1 + ((pageCount + 1) % 2)) / 2 else pageCount
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        if (thumbHeight < 0) {
            // Taken from the gallery height on the first draw and again after each zoom, not on
            // every call.
            thumbHeight = parent.layoutParams.height
        }
        var view: View? = null
        val activity = activityRef.get() // May be null once the activity is gone.
        if (twoPageMode) {
            // Spread p shows pages 2p - 1 and 2p, so spread 0 has only page 0, in the right slot.
            val pos = position * 2 - 1
            val layout: LinearLayout
            val imageView1: FileImageView
            val imageView2: FileImageView
            // A recycled LinearLayout is taken to be one built below, with two FileImageView
            // children.
            if (convertView is LinearLayout) {
                layout = convertView as LinearLayout
                imageView1 = layout.getChildAt(0) as FileImageView
                imageView2 = layout.getChildAt(1) as FileImageView
            } else {
                layout = LinearLayout(parent.context)
                layout.orientation = LinearLayout.HORIZONTAL
                imageView1 = FileImageView(parent.context)
                imageView2 = FileImageView(parent.context)
                layout.addView(imageView1)
                layout.addView(imageView2)
            }

            // Assume that the second page of the spread is always present, whereas the first one may not be.
            val thumb1Present = if (activity != null && pos >= 0) imageView1.setImagePath(File(File(docBaseDir, "__thumb"), String.format(Locale.US, "page_%05d.jpg", pos)).absolutePath, thumbHeight, activity)
                    else false
            val thumb2Present = if (activity != null) imageView2.setImagePath(File(File(docBaseDir, "__thumb"), String.format(Locale.US, "page_%05d.jpg", pos + 1)).absolutePath, thumbHeight, activity)
                    else false
            imageView1.visibility = if (pos >= 0) View.VISIBLE else View.GONE
            // The frame and padding are applied only when at least one thumbnail was set.
            if (thumb1Present || thumb2Present) {
                if (thumb1Present) imageView1.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                if (thumb2Present) imageView2.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                layout.layoutParams = layoutCreator(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                val padding = roundToPixels(2 * density)
                layout.setPadding(padding, padding, padding, padding)
                layout.setBackgroundResource(R.drawable.background_thumb_item)
            }
            view = layout
        } else {
            // Any other recycled view is discarded, including a two-page layout left over after
            // switching modes.
            view = convertView as? FileImageView
            if (view == null) {
                val imageView1 = FileImageView(parent.context)
                view = imageView1
            }
            val imageView1 = view
            val imageExists1 = if (activity != null) imageView1.setImagePath(File(File(docBaseDir, "__thumb"), String.format(Locale.US, "page_%05d.jpg", position)).absolutePath, thumbHeight, activity)
                    else false
            if (imageExists1) {
                imageView1.layoutParams = layoutCreator(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                val padding = roundToPixels(2 * density)
                imageView1.setPadding(padding, padding, padding, padding)
                imageView1.setBackgroundResource(R.drawable.background_thumb_item)
            }
        }
        // view is assigned on both branches, so this assertion cannot fail.
        return view!!
    }
}
