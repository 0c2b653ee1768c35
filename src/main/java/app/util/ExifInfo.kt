/*
 * Holds an image's EXIF attributes as nullable strings. readFrom opens a reader on a Uri stream
 * and readTags copies nineteen tags into the public fields; openForWriting and writeTags write the
 * non-null fields into a File and save it. Each pair must be called in that order, because
 * readTags and writeTags do nothing while reader or writer is still null. getRotationDegrees and
 * setRotation convert between the stored orientation code and clockwise degrees while keeping any
 * mirroring. getDateTaken parses the GPS stamps as UTC, or the DateTime tag as local time.
 */
package app.util

import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.FragmentActivity
import com.ralralio.utility.openInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

/**
 * A convenience class for reading and writing EXIF attributes.
 */
class ExifInfo() {

    /***
     * Initializes the reader with a [Uri].
     */
    fun readFrom(context: FragmentActivity, uri: Uri) {
        // use closes the stream as soon as the constructor returns, so the later getAttribute
        // calls in readTags rely on what the constructor already loaded.
        openInputStream(context, uri).use { stream ->
            reader = ExifInterface(stream)
        }
    }

    /***
     * Initializes the writer with a [File].
     */
    fun openForWriting(file: File) {
        // The writer is separate from the reader, so tags read from one source can be written into
        // another file; saveAttributes in writeTags rewrites this file.
        writer = ExifInterface(file)
    }

    /***
     * Obtains the oriented degree of clockwise rotation of this image file.
     *
     * @return The specific clockwise rotation, in steps of 90 degrees
     */
    fun getRotationDegrees(): Int {
        // A null or non-numeric orientation becomes 0, which matches no case and so gives 0
        // degrees.
        return when (orientation?.toIntOrNull() ?: 0) {
            // Each mirrored code is grouped with the rotation that remains once the flip is set
            // aside, so ORIENTATION_TRANSVERSE reports 90, like ORIENTATION_ROTATE_90.
            ExifInterface.ORIENTATION_NORMAL,
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> 0
            ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_TRANSVERSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180,
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_ROTATE_270,
            ExifInterface.ORIENTATION_TRANSPOSE -> 270
            else -> 0
        }
    }

    /***
     * Obtains a Date from the stored date and times of this file.
     *
     * It uses DateTime as a backup data if the GPS date and time isn't
     * available. When both of them are missing, it returns `null`.
     *
     * @return A Date or null if all the EXIF date and time fields
     * are missing.
     */
    fun getDateTaken(): Date? {
        // Any failure yields null instead of throwing.
        return try {
            // A new formatter is built on each call, and Locale.US keeps parsing independent of
            // the device language; the pattern matches EXIF's colon-separated date form.
            val dateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            val gpsDate = gpsDateStamp
            val gpsTime = gpsTimeStamp
            // Both GPS parts are required; if only one of them is present, the method falls back
            // to DateTime.
            if (gpsDate != null && gpsTime != null) {
                // GPS stamps are UTC by the EXIF standard, so the zone is fixed before parsing.
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                dateFormat.parse("$gpsDate $gpsTime")
            } else {
                dateTime?.let {
                    // DateTime carries no zone, so it is read in the device's default zone.
                    dateFormat.timeZone = TimeZone.getDefault()
                    dateFormat.parse(it)
                }
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that an enclosing coroutine still stops.
            throw ce
        } catch (e: Throwable) {
            // Every other error, including a ParseException from a malformed stamp, is logged and
            // turned into null.
            Log.w("ExifHelper", e.message ?: e.javaClass.name)
            null
        }
    }

    /**
     * Reads the [ExifInfo] attribute tags to memory.
     */
    fun readTags() {
        // A missing tag makes getAttribute return null, which overwrites any earlier value of that
        // field.
        reader?.apply {
            fNumber = getAttribute(ExifInterface.TAG_F_NUMBER)
            // The qualifier makes the assignment target this class's dateTime instead of a
            // like-named member of the ExifInterface receiver.
            this@ExifInfo.dateTime = getAttribute(ExifInterface.TAG_DATETIME)
            exposureTime = getAttribute(ExifInterface.TAG_EXPOSURE_TIME)
            flash = getAttribute(ExifInterface.TAG_FLASH)
            focalLength = getAttribute(ExifInterface.TAG_FOCAL_LENGTH)
            gpsAltitude = getAttribute(ExifInterface.TAG_GPS_ALTITUDE)
            gpsAltitudeRef = getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF)
            gpsDateStamp = getAttribute(ExifInterface.TAG_GPS_DATESTAMP)
            gpsLatitude = getAttribute(ExifInterface.TAG_GPS_LATITUDE)
            gpsLatitudeRef = getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)
            gpsLongitude = getAttribute(ExifInterface.TAG_GPS_LONGITUDE)
            gpsLongitudeRef = getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)
            gpsProcessingMethod = getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD)
            gpsTimeStamp = getAttribute(ExifInterface.TAG_GPS_TIMESTAMP)
            photographicSensitivity = getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)
            make = getAttribute(ExifInterface.TAG_MAKE)
            model = getAttribute(ExifInterface.TAG_MODEL)
            orientation = getAttribute(ExifInterface.TAG_ORIENTATION)
            whiteBalance = getAttribute(ExifInterface.TAG_WHITE_BALANCE)
        }
    }

    /**
     * Set the [orientation] property to the given clockwise rotation,
     * keeping whether the image is mirrored. This only sets the
     * EXIF information, not the image.
     */
    fun setRotation(rotation: Int) {
        // Only a known orientation code is changed; a null or unrecognised value is left as it is.
        orientation = when (orientation?.toIntOrNull() ?: 0) {
            ExifInterface.ORIENTATION_NORMAL,
            ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_ROTATE_180,
            ExifInterface.ORIENTATION_ROTATE_270
            -> when (rotation) {
                // Rotations other than 0, 90, 180 and 270 fall back to normal orientation.
                0 -> "${ExifInterface.ORIENTATION_NORMAL}"
                90 -> "${ExifInterface.ORIENTATION_ROTATE_90}"
                180 -> "${ExifInterface.ORIENTATION_ROTATE_180}"
                270 -> "${ExifInterface.ORIENTATION_ROTATE_270}"
                else -> "${ExifInterface.ORIENTATION_NORMAL}"
            }
            // Mirrored codes stay mirrored: for example, FLIP_VERTICAL with rotation 90 becomes
            // TRANSVERSE, which getRotationDegrees reads back as 90.
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
            ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_FLIP_VERTICAL,
            ExifInterface.ORIENTATION_TRANSVERSE
            -> when (rotation) {
                90 -> "${ExifInterface.ORIENTATION_TRANSVERSE}"
                180 -> "${ExifInterface.ORIENTATION_FLIP_VERTICAL}"
                270 -> "${ExifInterface.ORIENTATION_TRANSPOSE}"
                else -> "${ExifInterface.ORIENTATION_FLIP_HORIZONTAL}"
            }
            else -> orientation
        }
    }

    /**
     * Writes the [ExifInfo] attributes back into the opened file.
     */
    fun writeTags() {
        // A null field is skipped, so the file keeps whatever value it already has for that tag.
        writer?.apply {
            fNumber?.let {
                setAttribute(ExifInterface.TAG_F_NUMBER, it)
            }
            this@ExifInfo.dateTime?.let {
                setAttribute(ExifInterface.TAG_DATETIME, it)
            }
            exposureTime?.let {
                setAttribute(ExifInterface.TAG_EXPOSURE_TIME, it)
            }
            flash?.let {
                setAttribute(ExifInterface.TAG_FLASH, it)
            }
            focalLength?.let {
                setAttribute(ExifInterface.TAG_FOCAL_LENGTH, it)
            }
            gpsAltitude?.let {
                setAttribute(ExifInterface.TAG_GPS_ALTITUDE, it)
            }
            gpsAltitudeRef?.let {
                setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, it)
            }
            gpsDateStamp?.let {
                setAttribute(ExifInterface.TAG_GPS_DATESTAMP, it)
            }
            gpsLatitude?.let {
                setAttribute(ExifInterface.TAG_GPS_LATITUDE, it)
            }
            gpsLatitudeRef?.let {
                setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, it)
            }
            gpsLongitude?.let {
                setAttribute(ExifInterface.TAG_GPS_LONGITUDE, it)
            }
            gpsLongitudeRef?.let {
                setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, it)
            }
            gpsProcessingMethod?.let {
                setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, it)
            }
            gpsTimeStamp?.let {
                setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, it)
            }
            photographicSensitivity?.let {
                setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, it)
            }
            make?.let {
                setAttribute(ExifInterface.TAG_MAKE, it)
            }
            model?.let {
                setAttribute(ExifInterface.TAG_MODEL, it)
            }
            orientation?.let {
                setAttribute(ExifInterface.TAG_ORIENTATION, it)
            }
            whiteBalance?.let {
                setAttribute(ExifInterface.TAG_WHITE_BALANCE, it)
            }
            // saveAttributes rewrites the file, and any IOException it raises reaches the caller.
            saveAttributes()
        }
    }

    /**
     * Each field holds the raw EXIF string that ExifInterface returned; null means the tag is
     * missing or has not been read yet.
     */
    var fNumber: String? = null
    var dateTime: String? = null
    var exposureTime: String? = null
    var flash: String? = null
    var focalLength: String? = null
    var gpsAltitude: String? = null
    var gpsAltitudeRef: String? = null
    var gpsDateStamp: String? = null
    var gpsLatitude: String? = null
    var gpsLatitudeRef: String? = null
    var gpsLongitude: String? = null
    var gpsLongitudeRef: String? = null
    var gpsProcessingMethod: String? = null
    var gpsTimeStamp: String? = null
    var photographicSensitivity: String? = null
    var make: String? = null
    var model: String? = null
    /**
     * Holds the numeric orientation code as text, which getRotationDegrees and setRotation parse.
     */
    var orientation: String? = null
    var whiteBalance: String? = null
    /**
     * Set only by readFrom and read only by readTags.
     */
    private var reader: ExifInterface? = null
    /**
     * Set only by openForWriting and used only by writeTags.
     */
    private var writer: ExifInterface? = null
}
