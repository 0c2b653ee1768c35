package playback

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.ralralio.media.AudioPlayer
import com.ralralio.media.MediaHotspot
import com.ralralio.media.MediaHotspotView
import com.ralralio.media.GenericPlayer
import com.ralralio.media.MoviePlayer
import com.ralralio.media.PDFPlayer
import com.ralralio.media.PicturePlayer
import common.fileExtension
import kotlinx.coroutines.CoroutineScope

/**
 * Picks a player for a link by the extension of its path: the extensions a page shows in place
 * (pictures, PDF, web content) and those that play in a popup (video, audio).
 */
object UriChecks {
  val videoExtensions = setOf("mp4", "m4v", "mov", "3gp", "webm", "mkv")
  val audioExtensions = setOf("mp3", "m4a", "aac", "wav", "ogg", "amr")
  val pictureExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

  val embeddedExtensions get() = pictureExtensions
  val embeddedExtensionsAlt = setOf("pdf", "html", "htm")
  val popupExtensions get() = videoExtensions
  val popupExtensionsAlt get() = audioExtensions

  /** The player for the link, with a close button unless it fills the screen; web content else. */
  private fun createPlayer(context: Context, scope: CoroutineScope, bundleId: String, owner: String, link: MediaHotspot, showClose: Boolean): MediaHotspotView? {
    val ext = fileExtension(link.uri?.path ?: return null).lowercase()
    return when (ext) {
      in videoExtensions -> MoviePlayer(context, scope, link)
      in audioExtensions -> AudioPlayer(context, scope, link)
      in pictureExtensions -> PicturePlayer(context, scope, link, showClose)
      "pdf" -> PDFPlayer(context, scope, link, showClose)
      else -> GenericPlayer(context, scope, bundleId, owner, link, !showClose)
    }
  }

  /** A link to a clip (video or audio), which plays full screen. */
  fun isMediaUri(uri: Uri): Boolean = uri.path?.let { fileExtension(it).lowercase() }.let { it in videoExtensions || it in audioExtensions }

  /** A player shown in place on a page. */
  fun createMediaView(activity: Activity, scope: CoroutineScope, bundleId: String, owner: String, link: MediaHotspot): MediaHotspotView? =
    createPlayer(activity, scope, bundleId, owner, link, true)

  /** A player shown in a popup window. */
  fun createPopupPlayer(context: Context, scope: CoroutineScope, bundleId: String, owner: String, link: MediaHotspot): MediaHotspotView? =
    createPlayer(context, scope, bundleId, owner, link, true)

  /** The player of PlayerActivity, full screen or in a window of the link's size. */
  fun createActivityPlayer(activity: Activity, scope: CoroutineScope, link: MediaHotspot, bundleId: String, owner: String,
                           fullscreen: Boolean, position: Int): MediaHotspotView? =
    createPlayer(activity, scope, bundleId, owner, link, !fullscreen)?.also { (it as? MoviePlayer)?.startPosition = position }
}
