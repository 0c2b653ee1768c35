/*
 * Shows a bitmap rotated and fitted into the view, with pinch zoom in normal mode and four
 * draggable corners in crop mode. setCropMode and setDespeckleMode supply the bitmap, switch the
 * mode and set matrixDirty; onDraw then lazily rebuilds displayMatrix and its inverse before
 * drawing the shadow, the image and, in crop mode, the dimmed outside region and corner
 * indicators. onScale and onTouchEvent share those matrices: zooming edits displayMatrix directly,
 * and touches are mapped back through inverseMatrix so corners are always stored in bitmap pixels.
 * onScale also reads screenRect, which is only computed inside onDraw, so it relies on an earlier
 * draw.
 */
package com.ralralio.imageproc

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.objectiflune.captureonthego.R
import app.scan.Quadrilateral
import app.common.CoroutineHelpers

/**
 * View to define image corners.
 */
class DeskewView(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs, 0), ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Any change forces the next onDraw to refit the rotated image and drop the current zoom.
     */
    var rotationDegree = 0
        set(value) {
            field = value
            matrixDirty = true
            invalidate()
        }
    var currentBitmap: Bitmap? = null
        private set
    /**
     * Cumulative pinch scale relative to the fitted size; onScale keeps it at or above 1, and a
     * matrix rebuild resets it.
     */
    private var zoom = 1f

    /**
     * Returns the same array that drags mutate in place, in bitmap pixels; setCropMode replaces
     * cornerState, so an array fetched earlier stops tracking later drags.
     */
    val corners: FloatArray
        get() = cornerState.corners

    // allowed drawing area (view dimensions minus margins and toolbox)
    private val screenRect = RectF()

    // image dimensions rectangle
    private val imageRect = RectF()

    // temporary for measuring stuff
    private val transformedRect = RectF()
    /**
     * View-space copy of the corners as four x,y pairs, refilled on every crop-mode draw.
     */
    private val mappedCorners = FloatArray(8)
    private val dirtyRect = Rect()

    // paint for drawing the image (and the corner overlay in crop mode)
    private val paint = Paint()

    // for drawing the corner polygon
    private val path = Path()
    /**
     * Read once from resources in init; the getDimension values are truncated to whole pixels,
     * while toolboxSize uses getDimensionPixelSize rounding.
     */
    private val shadowColor: Int
    private val shadowDrawable: NinePatchDrawable
    private val cropIndicator: Drawable
    private val indicatorSize: Int
    private val shadowMargin: Int
    private val deskewMargin: Int
    private val toolboxSize: Int
    private val touchTolerance: Int

    // matrix to transform from bitmap to drawing view coordinates
    private val displayMatrix = Matrix()

    // inverse matrix
    private val inverseMatrix = Matrix()

    // scale gesture detector
    private val scaleDetector: ScaleGestureDetector
    /**
     * Gesture focus from the previous scale event, in view coordinates; onScale turns the change
     * in focus into a pan.
     */
    private var lastFocusX = 0f
    private var lastFocusY = 0f

    // corner polygon definition and state
    private var cornerState = Quadrilateral(45f, FloatArray(8))

    // crop mode: corners are shown and can be dragged
    private var cropActive = false
    /**
     * Set when the bitmap size, rotation or mode changes; otherwise onDraw keeps the current
     * matrix, so pinch zoom and pan survive ordinary redraws.
     */
    private var matrixDirty = false

    /**
     * MOVE lasts from ACTION_DOWN until ACTION_UP or ACTION_CANCEL in crop mode.
     */
    enum class Mode {
        NONE, MOVE
    }

    private var touchMode = Mode.NONE
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    init {
        val res = context.resources
        // The cast throws if the resource is missing or is not a nine-patch.
        shadowDrawable =
            ResourcesCompat.getDrawable(res, R.drawable.geometry_shadow, null) as NinePatchDrawable
        cropIndicator = ResourcesCompat.getDrawable(res, R.drawable.ic_crop_indicator_32dp, null)!!
        indicatorSize = res.getDimension(R.dimen.crop_indicator_size).toInt()
        shadowMargin = res.getDimension(R.dimen.shadow_margin).toInt()
        deskewMargin = res.getDimension(R.dimen.deskew_margin).toInt()
        toolboxSize = res.getDimensionPixelSize(R.dimen.toolbox_size)
        touchTolerance = res.getDimension(R.dimen.crop_touch_tolerance).toInt()
        shadowColor = ResourcesCompat.getColor(res, R.color.crop_shadow_color, null)
        scaleDetector = ScaleGestureDetector(context, this)
    }

    override fun onDraw(canvas: Canvas) {
        // find out which bitmap we're rendering...
        val bitmap =
            (if (cropActive) currentBitmap else currentBitmap) ?: return
        val w = width
        val h = height
        val fw = w.toFloat()
        val fh = h.toFloat()
        // Example: a 1080x1920 view with a margin of 32 and a toolbox of 160 gives a screenRect of
        // (32, 32, 1048, 1728) outside crop mode.
        screenRect[0f, 0f, fw] = fh
        screenRect.inset(deskewMargin.toFloat(), deskewMargin.toFloat())
        if (!cropActive) {
            // bottom buttons present, room for them
            screenRect.bottom -= toolboxSize.toFloat()
        }

        // update display matrix if necessary
        if (matrixDirty) {
            zoom = 1f

            // update display matrix to show the correctly rotated bitmap
            displayMatrix.reset()
            val rotatedBounds = RectF()
            val degrees = rotationDegree.toFloat()
            // The rotated bounds are measured first, then setRectToRect replaces the matrix with a
            // centered fit of those bounds, and preRotate puts the rotation before the fit; with
            // 90 degrees, a 4000x3000 image fits a 1016x1696 area at scale min(1016/3000,
            // 1696/4000) ≈ 0.339.
            displayMatrix.setRotate(degrees, imageRect.centerX(), imageRect.centerY())
            displayMatrix.mapRect(rotatedBounds, imageRect)
            val fitted = displayMatrix.setRectToRect(rotatedBounds, screenRect, Matrix.ScaleToFit.CENTER)
            val rotated = displayMatrix.preRotate(degrees, imageRect.centerX(), imageRect.centerY())
            // matrixDirty stays true on this path, so the next draw tries again.
            if (!(fitted && rotated)) {
                Log.w("DeskewView", "failed to get screen matrix")
                return
            }

            // compute inverse matrix
            inverseMatrix.reset()
            // Touch handling needs this inverse to map view points back to bitmap pixels.
            if (!displayMatrix.invert(inverseMatrix)) {
                Log.w("DeskewView", "could not invert display matrix")
                return
            }
            matrixDirty = false
        }

        // rendered area of image
        transformedRect.set(imageRect)
        displayMatrix.mapRect(transformedRect)
        // The shadow margin is scaled by the matrix, so the shadow grows with zoom; roundOut and
        // the negative inset then widen the image bounds by that amount on each side.
        val shadowInflation = displayMatrix.mapRadius(shadowMargin.toFloat()).toInt()
        transformedRect.roundOut(dirtyRect)
        dirtyRect.inset(-shadowInflation, -shadowInflation)
        shadowDrawable.bounds = dirtyRect
        shadowDrawable.draw(canvas)

        // draw image
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        // alpha mask bitmaps need a black canvas
        if (bitmap.config == Bitmap.Config.ALPHA_8) {
            paint.color = 0xff000000.toInt()
            canvas.drawRect(transformedRect, paint)
        }
        paint.color = 0xffffffff.toInt()
        canvas.drawBitmap(bitmap, displayMatrix, paint)

        // draw transformed corners for scan mode
        if (cropActive) {
            displayMatrix.mapPoints(mappedCorners, cornerState.corners)

            // draw shadow outside the corner polygon
            paint.color = shadowColor
            // The outer view rectangle and the corner polygon share one path; with EVEN_ODD fill
            // the polygon becomes a hole, so only the area outside it is dimmed.
            path.rewind()
            path.moveTo(0f, 0f)
            path.lineTo(fw, 0f)
            path.lineTo(fw, fh)
            path.lineTo(0f, fh)
            path.close()
            path.moveTo(mappedCorners[0], mappedCorners[1])
            path.lineTo(mappedCorners[2], mappedCorners[3])
            path.lineTo(mappedCorners[4], mappedCorners[5])
            path.lineTo(mappedCorners[6], mappedCorners[7])
            path.close()
            path.fillType = Path.FillType.EVEN_ODD
            canvas.drawPath(path, paint)

            // draw indicators in the corners
            CropIndicator.drawIndicator(canvas, cropIndicator, indicatorSize, mappedCorners[0], mappedCorners[1])
            CropIndicator.drawIndicator(canvas, cropIndicator, indicatorSize, mappedCorners[2], mappedCorners[3])
            CropIndicator.drawIndicator(canvas, cropIndicator, indicatorSize, mappedCorners[4], mappedCorners[5])
            CropIndicator.drawIndicator(canvas, cropIndicator, indicatorSize, mappedCorners[6], mappedCorners[7])
        }
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // don't zoom out below the fitted size
        var factor = detector.scaleFactor
        val focusX = detector.focusX
        val focusY = detector.focusY
        // Example: with zoom 1.2 and factor 0.5, factor becomes 1/1.2 ≈ 0.833, so zoom ends at
        // exactly 1.
        if (zoom * factor < 1.0f) {
            factor = 1.0f / zoom
        }
        // A factor within 0.0001 of 1 leaves both the matrix and zoom unchanged.
        if (Math.abs(factor - 1.0f) > 0.0001) {
            displayMatrix.postScale(factor, factor, focusX, focusY)
            zoom *= factor
        }
        val dx = focusX - lastFocusX
        val dy = focusY - lastFocusY
        displayMatrix.postTranslate(dx, dy)

        // check if we can keep the image centered
        transformedRect.set(imageRect)
        displayMatrix.mapRect(transformedRect)
        val offsetX: Float
        val offsetY: Float
        // If the image is wider than screenRect, a gap at either edge is closed; otherwise the
        // image is centered. Example: with screenRect left 32 and width 1016, and an image 800
        // wide at left 100, offsetX = 32 + 108 - 100 = 40.
        if (transformedRect.width() > screenRect.width()) {
            // bigger than the bounding box already, clamp edges
            if (transformedRect.left > screenRect.left) {
                offsetX = screenRect.left - transformedRect.left
            } else if (transformedRect.right < screenRect.right) {
                offsetX = screenRect.right - transformedRect.right
            } else {
                offsetX = 0f
            }
        } else {
            // smaller than the bounding box, center
            offsetX =
                (screenRect.left + 0.5f * (screenRect.width() - transformedRect.width())) - transformedRect.left
        }
        if (transformedRect.height() > screenRect.height()) {
            // bigger than the bounding box already, clamp edges
            if (transformedRect.top > screenRect.top) {
                offsetY = screenRect.top - transformedRect.top
            } else if (transformedRect.bottom < screenRect.bottom) {
                offsetY = screenRect.bottom - transformedRect.bottom
            } else {
                offsetY = 0f
            }
        } else {
            // smaller than the bounding box, center
            offsetY = (screenRect.top + 0.5f * (screenRect.height() - transformedRect.height())) -
                    transformedRect.top
        }
        if (offsetX != 0f || offsetY != 0f) {
            displayMatrix.postTranslate(offsetX, offsetY)
        }

        // rebuild inverse matrix
        inverseMatrix.reset()
        // The result of invert is ignored here, unlike in onDraw.
        displayMatrix.invert(inverseMatrix)
        invalidate()
        lastFocusX = focusX
        lastFocusY = focusY
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        // Seeds the previous focus so that the first onScale measures its pan from where the
        // gesture began.
        lastFocusX = CoroutineHelpers.snapCoordinate(detector.focusX)
        lastFocusY = CoroutineHelpers.snapCoordinate(detector.focusY)
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Outside crop mode, every touch goes to the pinch detector.
        if (!cropActive) {
            return scaleDetector.onTouchEvent(e)
        }
        val touchX = e.x
        val touchY = e.y
        // Mapping into bitmap pixels means the corner hit tolerance is measured in bitmap pixels,
        // not screen pixels.
        val mapped = floatArrayOf(touchX, touchY)
        inverseMatrix.mapPoints(mapped)
        val x = mapped[0]
        val y = mapped[1]
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (touchMode == Mode.NONE) {
                // pick the corner under the touch, or all corners if the touch is inside the polygon
                val w = cornerState
                // state is a bitmask where bit k selects corner k. When several corners are in
                // range, the last one wins. Example: a touch 20 pixels from corner 1 with
                // tolerance 45 gives state 2.
                w.state = 0
                for (i in 0..6 step 2) {
                    val dx = x - w.corners[i]
                    val dy = y - w.corners[i + 1]
                    if (Math.sqrt((dy * dy + dx * dx).toDouble()) <= w.tolerance) {
                        w.state = 1 shl (i / 2)
                    }
                }
                // If no corner was hit, an even-odd ray cast decides whether the touch is inside
                // the polygon; inside sets all four bits so the whole shape moves.
                if (w.state == 0) {
                    val polygon = w.corners
                    require(polygon.size % 2 == 0 && polygon.size >= 6) { "Invalid polygon" }
                    // even-odd ray casting test
                    var inside = false
                    // j starts at the last vertex, so the first edge tested is the closing edge.
                    var j = polygon.size - 2
                    for (i in 0 until polygon.size step 2) {
                        val yi = polygon[i + 1]
                        val yj = polygon[j + 1]
                        // Only edges that cross the touch's horizontal line are tested, so yj - yi
                        // is never zero in the division below.
                        if ((yi > y) != (yj > y)) {
                            val xj = polygon[j]
                            val xi = polygon[i]
                            if (x < (y - yi) * (xj - xi) / (yj - yi) + xi) {
                                inside = !inside
                            }
                        }
                        j = i
                    }
                    if (inside) {
                        w.state = 15
                    }
                }
                lastTouchX = x
                lastTouchY = y
                // MOVE is entered even with nothing selected; later moves then change nothing and
                // do not redraw.
                touchMode = Mode.MOVE
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (touchMode == Mode.MOVE) {
                // Releasing clears the selection so that later moves cannot drag corners.
                cornerState.state = 0
                lastTouchX = x
                lastTouchY = y
                touchMode = Mode.NONE
            }

            MotionEvent.ACTION_MOVE -> if (touchMode == Mode.MOVE) {
                val w = cornerState
                val dx = x - lastTouchX
                val dy = y - lastTouchY
                // The delta is in bitmap pixels and nothing bounds it, so corners can be dragged
                // past the image edges.
                for (i in 0 until 4) {
                    if ((w.state and (1 shl i)) != 0) {
                        w.corners[2 * i] += dx
                        w.corners[2 * i + 1] += dy
                    }
                }
                if (w.state != 0) invalidate()
                lastTouchX = x
                lastTouchY = y
            }
        }
        // In crop mode, every event is consumed.
        return true
    }

    /**
     * The matrix is rebuilt only when the size differs or crop mode is being left, so replacing a
     * same-size bitmap keeps the zoom; the first call always rebuilds, because a null width never
     * equals the image width.
     */
    fun setDespeckleMode(image: Bitmap) {
        if (currentBitmap?.width != image.width || currentBitmap?.height != image.height) matrixDirty = true
        currentBitmap = image
        imageRect[0f, 0f, image.width.toFloat()] = image.height.toFloat()
        if (cropActive) {
            cropActive = false
            matrixDirty = true
            invalidate()
        } else {
            invalidate()
        }
    }

    /**
     * Shows the image with the given corners (four x,y pairs in bitmap pixels) ready to be dragged.
     */
    fun setCropMode(image: Bitmap, corners: FloatArray) {
        currentBitmap = image
        imageRect[0f, 0f, image.width.toFloat()] = image.height.toFloat()
        // The corners are copied, so drags never touch the caller's array, and the previous hit
        // tolerance is carried over.
        cornerState = Quadrilateral(cornerState.tolerance, corners.copyOf())
        cropActive = true
        matrixDirty = true
        invalidate()
    }

    object CropIndicator {
        @JvmStatic
        fun drawIndicator(
            canvas: Canvas,
            indicator: Drawable,
            size: Int,
            cx: Float,
            cy: Float
        ) {
            // Integer halving offsets odd sizes: a size of 33 spans from cx - 16 to cx + 17, with
            // cx truncated toward zero.
            val half_size = size / 2
            val x1 = cx.toInt() - half_size
            val y1 = cy.toInt() - half_size
            indicator.setBounds(x1, y1, x1 + size, y1 + size)
            indicator.draw(canvas)
        }
    }
}
