/*
 * Hosts a native PDF page renderer inside a SurfaceView and relays view-matrix changes,
 * highlights, hotspots and bookmark images to it. A native context is created in the constructor
 * from the page and document handles. Every later call passes that context handle to the native
 * library. The surface callbacks attach and detach the native surface and create a coroutine scope
 * that lasts for one surface lifetime. Gestures update viewMatrix through native out-parameters,
 * and pageViewRect is refilled from its first four values after each update.
 */
package com.ralralio.pdfengine

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.animation.AccelerateDecelerateInterpolator

import com.objectiflune.captureonthego.R

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("ViewConstructor")
open class PDFSurfaceView : SurfaceView, SurfaceHolder.Callback {
    /**
     * Holds viewMatrix[0..3] as left, top, right and bottom, refreshed after each native call that
     * writes the matrix.
     */
    val pageViewRect = RectF()
    /**
     * Nine-float out-buffer that the native calls fill. Only its first four entries are read on
     * the Kotlin side.
     */
    val viewMatrix = FloatArray(9)
    /**
     * Stays 0 when the page's document reference yields null, and is set back to 0 by finalize.
     */
    var nativeContext: Long = 0
        private set

    /**
     * Null until surfaceCreated, so animations cannot start before a surface exists.
     */
    private var scope: CoroutineScope? = null
    private var animationJob: Job? = null
    /**
     * Parent job of scope. Cancelling it in surfaceDestroyed also cancels any running double-tap
     * animation.
     */
    private var surfaceContext: CompletableJob? = null

    // Cached before surface deploys
    var leftPreviewPath: String? = null
    var rightPreviewPath: String? = null

    /**
     * Hook called only at the end of a completed double-tap animation. A cancelled animation never
     * reaches it.
     */
    open fun onViewMatrixSettled() {}

    /**
     * Uses native view mode 2 when isTurning is set and 0 otherwise, with the right page handle
     * fixed at 0.
     */
    constructor (context: Context, page: PDFPage, isTurning: Boolean, zoom: Float) : super(context) {
        holder.addCallback(this)
        page.document.get()?.let {
            nativeContext = createContext(it.handle, if (isTurning) 2 else 0, page.handle, 0, zoom)
        }
    }

    /**
     * Uses view mode 1. The document comes from whichever page is non-null, and an absent page is
     * passed as handle 0.
     */
    constructor (context: Context, leftPage: PDFPage?, rightPage: PDFPage?, zoom: Float) : super(context) {
        holder.addCallback(this)
        (leftPage ?: rightPage)?.document?.get()?.let {
            nativeContext = createContext(it.handle, 1, leftPage?.handle ?: 0, rightPage?.handle ?: 0, zoom)
        }
    }

    /**
     * Pushes bgColor and margin to native every time. Only the curl-background bitmap rebuild
     * depends on whether the color changed.
     */
    fun applyStyle(context: Context, bgColor: Int, mode: Int, margin: Int) {
        setStyle(nativeContext, bgColor, mode, 0, margin)
        // A view styled again with the color it already has skips the rebuild.
        lastBgColor?.let {
            if (it == bgColor) {
                return
            }
        }
        lastBgColor = bgColor
        // Uses the context's own scope if it implements CoroutineScope, otherwise GlobalScope, so
        // the work is not bound to this view's surface.
        val lifecycleScope = (context as? CoroutineScope ?: GlobalScope)
        lifecycleScope.launch(Dispatchers.Main) {
            // Decoding and tinting run on the IO dispatcher, while the native handoff below runs
            // back on Main.
            val (leftBmp, rightBmp) = withContext(Dispatchers.IO) {
                val resources = context.resources
                var leftMask: Bitmap? = null
                var rightMask: Bitmap? = null
                var leftBackground: Bitmap? = null
                var rightBackground: Bitmap? = null
                // Each side is built in its own try, so a failure on the left still lets the right
                // background through, and the failed side is passed as null.
                try {
                    leftMask = BitmapFactory.decodeResource(
                        resources,
                        R.drawable.page_curl_left_full_mask
                    )
                    leftMask = BitmapUtils.tintBitmap(leftMask, bgColor)
                    leftBackground = BitmapFactory.decodeResource(
                        resources,
                        R.drawable.page_curl_left_full
                    )
                    // The tinted mask is drawn underneath the curl artwork, so the artwork shows
                    // on top of the page color.
                    leftBackground = BitmapUtils.overlayBitmaps(leftMask, leftBackground)
                } catch (e: Throwable) {
                    Log.w("PDFSurfaceView", e.message ?: e.javaClass.name)
                    leftBackground = null
                }
                try {
                    rightMask = BitmapFactory.decodeResource(
                        resources,
                        R.drawable.page_curl_right_full_mask
                    )
                    rightMask = BitmapUtils.tintBitmap(rightMask, bgColor)
                    rightBackground = BitmapFactory.decodeResource(
                        resources,
                        R.drawable.page_curl_right_full
                    )
                    rightBackground = BitmapUtils.overlayBitmaps(rightMask, rightBackground)
                } catch (e: Throwable) {
                    Log.w("PDFSurfaceView", e.message ?: e.javaClass.name)
                    rightBackground = null
                }
                return@withContext Pair(leftBackground, rightBackground)
            }
            try {
                // Both bitmaps are recycled as soon as this call returns.
                setBookmarkBitmaps(nativeContext, leftBmp, rightBmp)
                leftBmp?.recycle()
                rightBmp?.recycle()
            } catch (e: Throwable) {
                Log.w("PDFSurfaceView", e.message ?: e.javaClass.name)
            }
        }
    }

    fun setActiveHighlight(index: Int) {
        setActiveHighlight(nativeContext, index)
    }

    fun setHighlights(highlights: List<RectF>) {
        setHighlights(
            nativeContext,
            BitmapUtils.rectsToFloats(highlights)
        )
    }

    fun setActiveHotspot(index: Int) {
        setActiveHotspot(nativeContext, index)
    }

    fun updateHotspots(leftRects: List<RectF>, rightRects: List<RectF>) {
        // Rects are packed right-side first, then left. With 1 left and 2 right rects, the array
        // holds 12 floats and the first 8 belong to the right page.
        setHotspots(nativeContext, leftRects.size, rightRects.size, BitmapUtils.rectsToFloats(rightRects + leftRects))
    }

    fun updateBookmarkState(leftBookmarked: Boolean, rightBookmarked: Boolean) {
        setBookmarkState(nativeContext, leftBookmarked, rightBookmarked)
    }

    fun hidePage() {
        setVisiblePage(nativeContext, false)
    }

    fun showPage() {
        setVisiblePage(nativeContext, true)
    }

    fun getCurrentZoomLevel(): Float = getZoomLevel(nativeContext)

    /**
     * Any running animation is replaced. If no surface exists yet, scope is null, nothing launches
     * and animationJob stays null.
     */
    fun handleDoubleTap(x: Float, y: Float) {
        animationJob?.cancel()
        animationJob = null
        animationJob = scope?.launch {
            val startMatrix = FloatArray(9)
            val endMatrix = FloatArray(9)
            getDoubleTapMatrix(nativeContext, x, y, startMatrix, endMatrix)

            val interpolator = AccelerateDecelerateInterpolator()
            var t: Float
            val startTime = SystemClock.uptimeMillis()

            // 4 × 100 ms gives a 400 ms animation. At a 16 ms step this is about 25 frames.
            val animationDurationMs = 4 * DEFAULT_ANIMATION_DURATION_MS
            val intermediateMatrix = FloatArray(9)
            do {
                // Progress comes from elapsed time rather than frame count, so late frames catch
                // up. At 200 ms, t is 0.5, and the accelerate-decelerate curve also gives 0.5.
                t = ((SystemClock.uptimeMillis() - startTime) / animationDurationMs.toFloat())
                if (t >= 1f) {
                    break
                }
                val interpolatedT = interpolator.getInterpolation(t)
                // Each of the nine matrix entries is blended linearly between the start and end
                // matrices by the eased fraction.
                for (i in 0 until 9) {
                    intermediateMatrix[i] = startMatrix[i] + interpolatedT * (endMatrix[i] - startMatrix[i])
                }
                setViewMatrix(nativeContext, intermediateMatrix, viewMatrix)
                pageViewRect.set(
                    viewMatrix[0], viewMatrix[1], viewMatrix[2], viewMatrix[3]
                )
                // Suspension point where cancellation from another gesture or from surface
                // destruction takes effect, skipping the snap and settle steps below.
                delay(16)
            } while (true)
            // Snap to the end matrix and refresh page bitmaps
            setViewMatrix(nativeContext, endMatrix, viewMatrix)
            pageViewRect.set(
                viewMatrix[0], viewMatrix[1], viewMatrix[2], viewMatrix[3]
            )
            refreshPageBitmaps(nativeContext)
            onViewMatrixSettled()
            animationJob = null
        }
    }

    /**
     * A pinch always stops the double-tap animation first, so the two never write viewMatrix at
     * the same time.
     */
    fun applyScale(focusX: Float, focusY: Float, moveX: Float, moveY: Float, scale: Float): Boolean {
        animationJob?.cancel()
        animationJob = null
        if (handleScale(nativeContext, focusX, focusY, moveX, moveY, scale, viewMatrix)) {
            pageViewRect.set(
                viewMatrix[0], viewMatrix[1], viewMatrix[2], viewMatrix[3]
            )
            return true
        }
        return false
    }

    fun applyScroll(distanceX: Float, distanceY: Float): Boolean {
        // Scrolls are ignored, returning false, while a double-tap animation is running.
        if (animationJob == null && handleScroll(nativeContext, distanceX, distanceY, viewMatrix)) {
            pageViewRect.set(
                viewMatrix[0], viewMatrix[1], viewMatrix[2], viewMatrix[3]
            )
            return true
        }
        return false
    }

    /**
     * Page bitmaps are refreshed even when the native adjustment reports no change.
     */
    fun adjustAndRefresh(): Boolean {
        animationJob?.cancel()
        animationJob = null
        val adjusted = adjustViewMatrix(nativeContext, viewMatrix)
        if (adjusted) {
            pageViewRect.set(
                viewMatrix[0], viewMatrix[1], viewMatrix[2], viewMatrix[3]
            )
        }
        refreshPageBitmaps(nativeContext)
        return adjusted
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The native side gets the surface before the scope exists. A new Job is made for every
        // surface lifetime.
        onSurfaceCreated(nativeContext, holder.surface)
        val job = Job()
        surfaceContext = job
        scope = CoroutineScope(Dispatchers.Main + job)

        // Apply previews that were set before surface was ready
        if (leftPreviewPath != null || rightPreviewPath != null) {
            setPreviewImagePaths(nativeContext, leftPreviewPath, rightPreviewPath)
            leftPreviewPath = null
            rightPreviewPath = null
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Native code recomputes the matrix for the new size, and the page rect follows it.
        onSurfaceChanged(nativeContext, width, height, viewMatrix)
        pageViewRect.set(
            viewMatrix[0], viewMatrix[1], viewMatrix[2], viewMatrix[3]
        )
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        onSurfaceDestroyed(nativeContext)
        surfaceContext?.cancel()
        // Only the reference is cleared here, because cancelling surfaceContext has already
        // stopped the child coroutine.
        animationJob = null
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        destroyContext(nativeContext)
        nativeContext = 0
    }

    private external fun createContext(document: Long, viewMode: Int, leftPage: Long, rightPage: Long, zoom: Float): Long

    private external fun onSurfaceCreated(context: Long, surface: Surface)

    private external fun onSurfaceChanged(context: Long, width: Int, height: Int, matrixOut: FloatArray)

    private external fun onSurfaceDestroyed(context: Long)

    private external fun refreshPageBitmaps(context: Long)

    private external fun destroyContext(context: Long)

    private external fun setPreviewImagePaths(context: Long, leftPath: String?, rightPath: String?)

    private external fun setStyle(context: Long, color: Int, style: Int, borderColor: Int, borderWidth: Int)

    private external fun setBookmarkBitmaps(context: Long, leftBmp: Bitmap?, rightBmp: Bitmap?)

    private external fun setBookmarkState(context: Long, leftBookmarked: Boolean, rightBookmarked: Boolean)

    private external fun setVisiblePage(context: Long, showRight: Boolean)

    private external fun setHighlights(context: Long, rects: FloatArray)

    private external fun setActiveHighlight(context: Long, activeIndex: Int)

    private external fun setHotspots(context: Long, leftCount: Int, rightCount: Int, rects: FloatArray)

    private external fun setActiveHotspot(context: Long, activeIndex: Int)

    private external fun setViewMatrix(context: Long, values: FloatArray, matrixOut: FloatArray): Boolean

    private external fun getDoubleTapMatrix(context: Long, x: Float, y: Float, startMatrixOut: FloatArray, endMatrixOut: FloatArray)

    private external fun getZoomLevel(context: Long): Float

    private external fun handleScale(context: Long, focusX: Float, focusY: Float, moveX: Float, moveY: Float, scale: Float, matrixOut: FloatArray): Boolean

    private external fun handleScroll(context: Long, distanceX: Float, distanceY: Float, matrixOut: FloatArray): Boolean

    private external fun adjustViewMatrix(context: Long, matrixOut: FloatArray): Boolean

    /**
     * Null until the first applyStyle, so the first call always builds the curl backgrounds.
     */
    var lastBgColor : Int? = null

    companion object {
        val DEFAULT_ANIMATION_DURATION_MS = 100L

        /**
         * c++_shared is loaded before pdfengine so the shared C++ runtime is present when the
         * engine library loads.
         */
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("pdfengine")
        }

        private object BitmapUtils {
            /**
             * Flattens each rect into four consecutive floats, left, top, right and bottom. Two
             * rects give 8 floats, and an empty list gives an empty array.
             */
            fun rectsToFloats(rects: List<RectF>) = FloatArray(rects.size * 4).apply {
                for (i in rects.indices) {
                    this[i * 4] = rects[i].left
                    this[i * 4 + 1] = rects[i].top
                    this[i * 4 + 2] = rects[i].right
                    this[i * 4 + 3] = rects[i].bottom
                }
            }

            /**
             * Turns every pixel whose RGB is pure black into the target RGB while keeping that
             * pixel's alpha. Tinting 0x80000000 with 0xFF336699 gives 0x80336699. For a black
             * target, the original bitmap is returned unchanged rather than copied.
             */
            fun tintBitmap(original: Bitmap, targetColor: Int): Bitmap {
                if (Color.BLACK == targetColor) return original
                val width = original.width
                val height = original.height
                val pixels = IntArray(width * height)
                original.getPixels(pixels, 0, width, 0, 0, width, height)

                val whiteColorWithAlpha0 = Color.argb(0, 255, 255, 255)
                val blackColor = Color.argb(255, 0, 0, 0)
                val whiteColor = Color.WHITE
                // 0x00FFFFFF, which selects only the RGB bits. blackColorWhite is therefore 0, and
                // targetColorWhite drops the target's alpha.
                val whiteMask = whiteColor and whiteColorWithAlpha0
                val targetColorWhite = targetColor and whiteMask
                val blackColorWhite = blackColor and whiteMask
                for (i in pixels.indices) {
                    val pixel = pixels[i]
                    if (pixel and whiteMask == blackColorWhite) {
                        // Keeps the pixel's alpha byte and ORs in the target RGB.
                        pixels[i] = pixel and whiteMask.inv() and blackColor or targetColorWhite
                    }
                }
                return Bitmap.createBitmap(pixels, width, height, original.config)
            }

            fun overlayBitmaps(bottom: Bitmap, top: Bitmap): Bitmap {
                // The result takes top's size and config. Any part of bottom beyond those bounds
                // is clipped.
                val result = Bitmap.createBitmap(top.width, top.height, top.config)
                val canvas = Canvas(result)
                val paint = Paint()
                canvas.drawBitmap(bottom, 0f, 0f, paint)
                canvas.drawBitmap(top, 0f, 0f, paint)
                return result
            }
        }
    }
}
