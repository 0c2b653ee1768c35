/*
 * Decodes images from content URIs into bitmaps, rotates them and writes them out as JPEG or PNG
 * files. decodeScaled chains the steps. decodeSampled retries decoding with ever larger sample
 * sizes. rotate then turns the result by the value ImageUtils.getOrientation returns, and the
 * unrotated bitmap is recycled whenever a new one was made. Each stream is buffered and closed by
 * use, whether the call returns or throws.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import com.ralralio.utility.openInputStream
import java.io.File

object BitmapUtils
{
    // Returns the input itself for 0 or 360 degrees, or when allocating the rotated copy runs out
    // of memory. Only a successful rotation sets orientationInfo's orientation to "1".
    fun rotate( bitmap: Bitmap, rotation: Int, orientationInfo: ExifInfo? ): Bitmap =
        if ( rotation == 0 || rotation == 360 )
            bitmap
        else {
            val matrix = Matrix().apply { postRotate( rotation.toFloat() ) }

            try {
                Bitmap.createBitmap( bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true ).also {
                    orientationInfo?.let { it.orientation = "1" }
                }
            }
            catch ( _: OutOfMemoryError ) {
                bitmap
            }
        }

    fun decodeUri( context: Context, uri: Uri ): Bitmap? =
        openInputStream( context, uri ).buffered().use { inp -> BitmapFactory.decodeStream( inp ) }

    fun decodeUriWithOptions( context: Context, uri: Uri, options: BitmapFactory.Options? ): Bitmap? =
        openInputStream( context, uri ).buffered().use { inp -> BitmapFactory.decodeStream( inp, null, options ) }

    fun decodeSampled( context: Context, uri: Uri, sampleSize: Int ): Bitmap?
    {
        var optSampleSize = if ( sampleSize > 0 )
            sampleSize
        else 1

        // Up to five tries, doubling the sample size after each null result. A request of 0 tries
        // 1, 2, 4, 8 and 16, then gives up with null.
        for ( i in 0 until 5 ) {
            val bitmap = decodeUriWithOptions( context, uri,
                BitmapFactory.Options().apply {
                    inMutable = true
                    inSampleSize = optSampleSize
                }
            )
            if ( bitmap != null )
                return bitmap

            optSampleSize *= 2
        }

        return null
    }

    fun decodeScaled( context: Context, uri: Uri, sampleSize: Int ): Bitmap? =
        decodeSampled( context, uri, sampleSize )?.let { bmp ->
            rotate( bmp, ImageUtils.getOrientation( context, uri ), null ).also {
                // rotate may hand back the very same bitmap, which must then stay alive.
                if ( it != bmp )
                    bmp.recycle()
            }
        }

    fun saveJpeg( bitmap: Bitmap, destination: File, quality: Int ) =
        destination.outputStream().buffered().use { out -> bitmap.compress( Bitmap.CompressFormat.JPEG, quality, out ) }

    fun savePng( bitmap: Bitmap, destination: File ) =
        destination.outputStream().buffered().use { out -> bitmap.compress( Bitmap.CompressFormat.PNG, 0, out ) }
}
