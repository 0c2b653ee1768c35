package playback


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
}
