/*
 * Resizes a thumbnail gallery while a pinch lasts, then has the adapter measure thumbnails again
 * at the final height.
 */
package toc

import android.view.ScaleGestureDetector
import android.widget.Gallery
import com.ralralio.media.roundToPixels

/**
 * A [ScaleGestureDetector] listener that resizes a thumbnail gallery.
 */
internal class ZoomGestureListener(
        private val gallery: Gallery,
        private val adapter: ThumbnailAdapter
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val scaleFactor = detector.scaleFactor
        val layoutParams = gallery.layoutParams
        // Scale the height and clip it between 80 and 396 dp.
        layoutParams.height = maxOf(roundToPixels(80 * adapter.density),
                minOf(roundToPixels(layoutParams.height * scaleFactor),
                        roundToPixels(396 * adapter.density)))
        gallery.layoutParams = layoutParams
        adapter.notifyDataSetChanged()
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        // A height of -1 makes the adapter's next getView read the gallery's new height.
        adapter.thumbHeight = -1
        adapter.notifyDataSetChanged()
    }
}
