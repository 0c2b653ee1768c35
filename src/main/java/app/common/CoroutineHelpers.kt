package app.common

import kotlin.math.roundToInt

/**
 * Small shared helpers (minimal until the shared helpers arrive: the member the deskew view calls).
 */
object CoroutineHelpers {
  /** A view coordinate rounded to the pixel grid. */
  fun snapCoordinate(value: Float): Float = value.roundToInt().toFloat()
}
