package app.common

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.util.TypedValue
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.Cotg
import kotlin.math.roundToInt

/** The app-wide error hook: the Application sets it to its crash reporter; null reports nothing. */
var exceptionReporter: ((Throwable) -> Unit)? = null

/** The colour of a theme attribute, or def when the theme does not define it. */
fun Context.themeColor(attr: Int, def: Int): Int {
    val value = TypedValue()
    return if (theme.resolveAttribute(attr, value, true)) value.data else def
}

/** Helpers that several screens share. */
object CoroutineHelpers {
    /** A view coordinate rounded to the pixel grid. */
    fun snapCoordinate(value: Float): Float = value.roundToInt().toFloat()

    /** Base URLs of the server lists, index 0 prod, 1 beta, 2 dev (a setting, R.array.server_list_urls). */
    val serverUrls: List<String>
        get() = Cotg.appContext.resources.getStringArray(R.array.server_list_urls).toList()

    /** The theme's list divider. */
    fun dividerDrawable(ctx: Context): Drawable? =
        ctx.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).run {
            getDrawable(0).also { recycle() }
        }

    fun readRaw(ctx: Context, resId: Int): ByteArray =
        ctx.resources.openRawResource(resId).use { it.readBytes() }

    fun isLandscape(ctx: Context) =
        ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** Milliseconds as "m:ss" (or "h:mm:ss"). */
    fun formatTime(ms: Long): String = DateUtils.formatElapsedTime(ms.coerceAtLeast(0) / 1000)

    fun formatTime(ms: Int) = formatTime(ms.toLong())

    /** Per-document settings of one user. */
    fun getBookPrefs(ctx: Context, docId: String, user: String?): SharedPreferences =
        ctx.getSharedPreferences("$docId-$user.settings", Context.MODE_PRIVATE)

    /** Per-document bookmarks of one user. */
    fun getSyncPrefs(ctx: Context, docId: String, user: String?): SharedPreferences =
        ctx.getSharedPreferences("$docId-$user.bookmarks", Context.MODE_PRIVATE)

    /** Page thumbnails are left out on low-memory devices. */
    fun canLoadThumbnails(ctx: Context) =
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice != true

    /**
     * The vector from origin to the foot of its perpendicular on the segment (x0,y0,x1,y1), or null
     * when the foot falls outside the segment.
     */
    fun offsetToSegment(origin: FloatArray, segment: FloatArray): FloatArray? {
        val dx = segment[2] - segment[0]
        val dy = segment[3] - segment[1]
        val len2 = dx * dx + dy * dy
        if (len2 == 0f) return null
        val t = ((origin[0] - segment[0]) * dx + (origin[1] - segment[1]) * dy) / len2
        if (t < 0f || t > 1f) return null
        return floatArrayOf(segment[0] + t * dx - origin[0], segment[1] + t * dy - origin[1])
    }
}

/** Lists and details side by side: screens at least 600 dp wide. */
fun Context.isTwoPaneLayout() = resources.configuration.screenWidthDp >= 600
