package app.util

/**
 * A width and a height in pixels.
 */
data class DisplayInsets(val width: Int, val height: Int)
