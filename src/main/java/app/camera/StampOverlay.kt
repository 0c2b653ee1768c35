package app.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import java.text.DateFormat
import java.util.Date

/** The camera screen's live date stamp, drawn over the preview as it will be drawn on the photo. */
class StampOverlay(context: Context) {
	val stampView = StampView(context)

	class StampView(context: Context) : View(context) {
		/** Fixed text; null draws the current date in dateFormat. */
		var text: String? = null
		var dateFormat: DateFormat = DateFormat.getDateTimeInstance()
		var textSizeRatio = 0.04f
		var gravity = Gravity.LEFT or Gravity.BOTTOM
		var padding = 0

		override fun onDraw(canvas: Canvas) {
			drawStamp(canvas, text ?: dateFormat.format(Date()), textSizeRatio, gravity, padding)
		}
	}

	companion object {
		/** Draws text sized to ratio of the canvas' larger side, white with a black outline, placed by gravity. */
		fun drawStamp(canvas: Canvas, text: String, textSizeRatio: Float, gravity: Int, padding: Int) {
			val paint = Paint(Paint.ANTI_ALIAS_FLAG)
			paint.textSize = maxOf(canvas.width, canvas.height) * textSizeRatio
			val margin = padding + paint.textSize / 2
			val textWidth = paint.measureText(text)
			val x = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
				Gravity.LEFT -> margin
				Gravity.RIGHT -> canvas.width - margin - textWidth
				else -> (canvas.width - textWidth) / 2
			}
			val y = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
				Gravity.TOP -> margin - paint.ascent()
				Gravity.BOTTOM -> canvas.height - margin - paint.descent()
				else -> (canvas.height - paint.ascent() - paint.descent()) / 2
			}
			paint.style = Paint.Style.STROKE
			paint.strokeWidth = paint.textSize / 8
			paint.color = Color.BLACK
			canvas.drawText(text, x, y, paint)
			paint.style = Paint.Style.FILL
			paint.color = Color.WHITE
			canvas.drawText(text, x, y, paint)
		}
	}
}
