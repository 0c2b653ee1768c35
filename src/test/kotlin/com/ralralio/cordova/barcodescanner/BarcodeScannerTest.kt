/*
 * Tests the BarcodeScanner plugin through a BridgePage. For scan, the test answers the capture
 * activity itself through activityResult, and refuses the camera by making granted empty. For
 * encode, the PNG data URL that comes back is read with ZXing to check what it holds. The plugin
 * is registered once per test instance with plugin(), and every call goes through call(), which
 * returns the call's first answer.
 */
package com.ralralio.cordova.barcodescanner

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.CaptureActivity
import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.PluginResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A scan through the capture activity; its answer (the code the camera saw) is the test's. */
@RunWith(RobolectricTestRunner::class)
class BarcodeScannerTest {
    private val page = BridgePage()
    /**
     * Registering it under "BarcodeScanner" is what lets exec find the service name for this
     * plugin.
     */
    private val scanner = page.plugin("BarcodeScanner", ::BarcodeScanner)

    @Test
    fun scansOrIsCancelled() {
        // Checks the intent the plugin starts: the capture activity, with the formats option
        // passed on as SCAN_FORMATS. It then answers OK with the scanned text and its format.
        page.activityResult = { intent ->
            assertEquals(CaptureActivity::class.java.name, intent.component!!.className)
            assertEquals("QR_CODE", intent.getStringExtra("SCAN_FORMATS"))
            Activity.RESULT_OK to Intent().putExtra("SCAN_RESULT", "F-1024").putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
        }
        // A successful scan answers a JSON object whose cancelled field is false.
        val code = page.call(scanner, "scan", JSONObject().put("formats", "QR_CODE")).message as JSONObject
        assertEquals("F-1024", code.getString("text"))
        assertEquals(false, code.getBoolean("cancelled"))

        // A cancel with no intent still succeeds, with cancelled set to true; null options are
        // accepted.
        page.activityResult = { Activity.RESULT_CANCELED to null }
        assertEquals(true, (page.call(scanner, "scan", null).message as JSONObject).getBoolean("cancelled"))
    }

    @Test
    fun refusedCamera() {
        // An empty granted array means no permission is granted, so the scan fails with an error
        // message.
        page.granted = emptyArray()
        val result = page.call(scanner, "scan", null)
        assertEquals(PluginResult.Status.ERROR.ordinal, result.status)
        assertEquals("Permission denied", result.message)
    }

    @Test
    fun encodesOrRefusesNoData() {
        // encode answers a PNG data URL; the prefix is removed before decoding the base64.
        val url = page.call(scanner, "encode", JSONObject().put("data", "F-1024")).message as String
        val png = Base64.decode(url.removePrefix("data:image/png;base64,"), Base64.DEFAULT)
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        // The pixels are copied out as ARGB ints, which is what RGBLuminanceSource takes.
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        val code = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))))
        assertEquals("F-1024", code.text)

        // Options without data give an error instead of an image.
        val refused = page.call(scanner, "encode", JSONObject())
        assertEquals(PluginResult.Status.ERROR.ordinal, refused.status)
        assertEquals("User did not specify data to encode", refused.message)
    }
}
