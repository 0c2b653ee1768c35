package app.camera

/** Thumbnail file extension (appended to the photo path) and bounds. */
class ThumbSpec(val extension: String, val width: Int, val height: Int)
