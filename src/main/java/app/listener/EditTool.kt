package app.listener

import android.graphics.Canvas
import android.graphics.Rect
import com.ralralio.cordova.graphicannot.GraphicState

/**
 * A tool of the annotation editor. The pointer methods return true when the view must be redrawn.
 */
internal interface EditTool {
  fun onStart(state: GraphicState)
  fun draw(canvas: Canvas)
  fun onPreemptiveDraw(canvas: Canvas): Boolean
  fun onPress(point: Vec2): Boolean
  fun onDrag(point: Vec2): Boolean
  fun onRelease(point: Vec2): Boolean
  fun cancel(): Boolean
  fun reset(): Boolean
  fun isLocked(): Boolean
  fun getFocusRect(): Rect?
  fun onZoom(newZoom: Float): Boolean
}
