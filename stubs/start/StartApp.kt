package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.contentserver.ContentServer
import java.io.File
import java.time.Duration

/**
 * The host's part of a start, as a phone does it: the stand-in content server is started first on
 * 127.0.0.1:8080, where the app's server lists (R.array.server_list_urls) point; Robolectric creates
 * the Application named in the manifest, the default network comes up, then this starts the activity of the manifest's MAIN/LAUNCHER intent, saves a PNG of its
 * window to target/start.png and prints the texts on screen. Run: see README ("Start the app").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = ContentServer(File("stubs/contentserver/data"), File("target/start-server"), 8080).start()
        println("Stand-in server: ${server.url}")
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        // a phone has a device id, which the app sends to its server
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a2d1e3f")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(launcher, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A launcher that hands on (e.g. a logged-in profile going to the library) starts another activity.
        val next = shadowOf(controller.get()).nextStartedActivity
        val activity = if (next != null && controller.get().isFinishing) {
            println("Launcher ${launcher.name} handed on to ${next.component?.className}")
            Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        } else controller.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${activity.javaClass.name} saved to ${png.absolutePath}")
        println("Texts on screen:")
        printTexts(root)
        server.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty()
            val hint = view.hint?.toString().orEmpty()
            if (text.isNotBlank()) println("  $text") else if (hint.isNotBlank()) println("  [$hint]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
