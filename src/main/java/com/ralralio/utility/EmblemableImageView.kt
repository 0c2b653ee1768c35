package com.ralralio.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import com.objectiflune.captureonthego.R
import kotlin.math.floor

/**
 * An ImageView extension that can display an additional "emblem" icon on
 * top of the main image, in the bottom right corner of the area the image
 * is drawn in.
 */

internal class EmblemableImageView(context: Context, attrs: AttributeSet?)
    : AppCompatImageView(context, attrs) {

    private var emblem: Bitmap? = null
    private var imageWidth = 0
    private var imageHeight = 0
    /**
     * Size is fixed in setEmblemResource; onDraw only moves it.
     */
    private val emblemBounds = Rect()

    /**
     * Generically set the icon of the emblem.  Pass a resource id or
     * zero to hide the emblem.
     */
    internal fun setEmblemResource(resId: Int) {
        if (resId != 0) {
            val resources = resources
            val image = ResourcesCompat.getDrawable(resources, resId, null)
            // Non-bitmap drawables are ignored and the previous emblem stays.
            if (image is BitmapDrawable) {
                emblem = image.bitmap
                val emblemSize = resources.getDimensionPixelSize(
                    R.dimen.lib_cell_emblem_size)
                // Square emblem at the origin: Rect.set(0, 0, size, size).
                emblemBounds[0, 0, emblemSize] = emblemSize
                invalidate()
            }
        } else if (emblem != null) {
            emblem = null
            invalidate()
        }
    }

    /**
     * Draw the emblem in the bottom right corner of the scaled image.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val emblem = emblem ?: return
        // Unknown image size, no image or a non-bitmap drawable, means no emblem.
        if (imageWidth <= 0 || imageHeight <= 0) return

        val viewWidth = width
        val viewHeight = height
        if (viewHeight <= 0) return

        // Assumes the image is scaled to fit and centred. Example: view 200x100, image 400x100
        // gives width 400, too wide, so 200x50.
        var drawWidth = floor(viewHeight.toFloat() * imageWidth / imageHeight).toInt()
        val drawHeight : Int
        if (drawWidth > viewWidth) {
            drawWidth = viewWidth
            drawHeight = floor(imageHeight.toFloat() / imageWidth * viewWidth).toInt()
        } else {
            drawHeight = viewHeight
        }

        // Insets by half the empty margin per axis. With the example and a 24-pixel emblem it sits
        // at 176,51, ending at the image's bottom edge, 75.
        emblemBounds.offsetTo(
            viewWidth - emblemBounds.width() - (viewWidth - drawWidth) / 2,
            viewHeight - emblemBounds.height() - (viewHeight - drawHeight) / 2)
        canvas.drawBitmap(emblem, null, emblemBounds, null)
    }

    /**
     * Adjust assumptions about the underlying image's size.
     * {@inheritDoc}
     */
    override fun setImageBitmap(newImage: Bitmap?) {
        super.setImageBitmap(newImage)
        // Records source pixel size for onDraw's aspect-ratio sums.
        if (newImage != null) {
            imageWidth = newImage.width
            imageHeight = newImage.height
        } else {
            imageWidth = 0
            imageHeight = 0
        }
    }

    /**
     * Adjust assumptions about the underlying image's size.
     * {@inheritDoc}
     */
    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        val image = drawable
        // Vectors and other non-bitmap drawables reset the size, which hides the emblem.
        if (image is BitmapDrawable) {
            val bitmap = image.bitmap
            imageWidth = bitmap.width
            imageHeight = bitmap.height
        } else {
            imageWidth = 0
            imageHeight = 0
        }
    }

}
