package app.util

/** A width and a height in pixels: a screen, a system bar or a scaled image. */
data class DisplayInsets(val width: Int, val height: Int)
