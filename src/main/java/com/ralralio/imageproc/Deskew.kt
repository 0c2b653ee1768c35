/*
 * Declares static JVM entry points into the native imageproc library for corner finding,
 * histograms, grayscale conversion, thresholding and perspective correction. All but one return
 * nothing and take caller-allocated output arrays or destination bitmaps; computeHistogram instead
 * returns a nullable array.
 */
package com.ralralio.imageproc

import android.graphics.Bitmap

object Deskew {
    /**
     * Runs once, on first access to the object, so both libraries are loaded before any native
     * call; c++_shared is loaded ahead of imageproc.
     */
    init {
        System.loadLibrary("c++_shared")
        System.loadLibrary("imageproc")
    }

    @JvmStatic
    external fun findCorners(
        bitmap: Bitmap,
        corners: FloatArray
    )

    @JvmStatic
    external fun computeHistogram(bitmap: Bitmap): FloatArray?

    @JvmStatic
    external fun convertToGrayscale(
        src: Bitmap,
        dst: Bitmap
    )

    @JvmStatic
    external fun adaptiveThreshold(
        src: Bitmap,
        blur: Double,
        dst: Bitmap
    )

    @JvmStatic
    external fun getOutputSize(
        corners: FloatArray,
        width: Int,
        height: Int,
        maxWidth: Int,
        maxHeight: Int,
        outSize: IntArray
    )

    @JvmStatic
    external fun filterHistogram(
        bitmap: Bitmap,
        histogram: FloatArray,
        quo: Double,
        dst: Bitmap
    )

    @JvmStatic
    external fun applyPerspectiveTransform(
        src: Bitmap,
        corners: FloatArray,
        width: Int,
        height: Int,
        dst: Bitmap
    )
}
