/*
 * Checks the drawing text that EditableDrawView and the shapes write, and how ShapeModel.NvgParser
 * and PathCodec read it back. Editor tests lay out a 400×300 view over an EditStack, pick a tool
 * and shape through applyState and feed it synthetic touches. Shape tests call collectPoints on a
 * single drawable and parse the lines again behind an "R" canvas line. Coordinates are written as
 * integers, and transforms as integers scaled by 10000.
 */
package com.ralralio.cordova.graphicannot

import android.graphics.Matrix
import android.os.SystemClock
import android.view.MotionEvent
import app.listener.EditStack
import app.listener.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The drawing data the editor writes, and the rules PathCodec and the shapes read it back with. */
@RunWith(RobolectricTestRunner::class)
class DrawingDataTest {

  /**
   * The view is laid out at 400×300 so that the touch coordinates fall inside it; the trailing
   * lambda is an empty callback.
   */
  private fun drawView(stack: EditStack) =
      EditableDrawView(RuntimeEnvironment.getApplication(), stack) {}.apply { layout(0, 0, 400, 300) }

  /**
   * A drag is a down, a move to the midpoint, a move to the end and an up, each 10 ms apart.
   */
  private fun EditableDrawView.drag(x0: Float, y0: Float, x1: Float, y1: Float) {
    val t = SystemClock.uptimeMillis()
    onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
    onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0))
    onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0))
    onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0))
  }

  /**
   * Applies a fresh GraphicState(null) that has only the tool and the shape set.
   */
  private fun EditableDrawView.use(tool: GraphicState.ToolName, shape: GraphicState.ShapeName) =
      applyState(GraphicState(null).also { it.toolName = tool; it.shapeName = shape })

  /**
   * Parses drawing text into a new list of ShapeModel.
   */
  private fun parse(data: CharSequence) = arrayListOf<ShapeModel>().also { ShapeModel.NvgParser.parse(data.toString(), it) }

  @Test
  fun drawingAfterAnUndoDropsWhatCouldBeRedone() {
    val stack = EditStack(null) {}
    val view = drawView(stack)
    view.use(GraphicState.ToolName.Pencil, GraphicState.ShapeName.Line)
    view.drag(10f, 20f, 110f, 120f)
    // Lowering index steps the stack back one edit, an undo that still leaves the line available
    // to redo.
    stack.index--
    assertTrue(view.canRedo)
    view.use(GraphicState.ToolName.Pencil, GraphicState.ShapeName.Freehand)
    view.drag(5f, 5f, 50f, 60f)
    assertFalse(view.canRedo)
    // Only the freehand path remains: the undone line was dropped, not kept above index.
    assertEquals(listOf(DrawablePath::class), parse(view.graphicsData).map { it.form::class })
  }

  @Test
  fun arrowOutlineReadsBackAsWholeNumbers() {
    val arrow = DrawableArrow(Vec2(10.3f, 20.7f), Vec2(133.1f, 77.9f), 0xff0000ff.toInt(), 1, 1.5f, Matrix())
    val lines = arrayListOf<String>().also { arrow.collectPoints(it) }
    // The A tag holds the two end points rounded to the nearest integer: 10.3→10, 20.7→21,
    // 133.1→133, 77.9→78.
    assertTrue(lines[0].contains("[S 11]") && lines[0].contains("[W 150]") && lines[0].endsWith("[A 10 21 133 78]"))
    val coords = IntArray(2)
    // Only the move and line commands carry coordinates, and each must hold exactly two integers.
    for (line in lines.filter { it.startsWith("m ") || it.startsWith("l ") }) {
      assertFalse(line, line.contains('.'))
      assertEquals(2, PathCodec.parseInts(line, 2, coords))
    }
    // Every parse in these tests starts with an "R 0 0 width height" line for the canvas before
    // the shape lines.
    val back = parse("R 0 0 400 300\n" + lines.joinToString("\n"))
    // The outline and its A tag read back as one arrow rather than as a plain path.
    assertTrue(back.single().form is DrawableArrow)
  }

  @Test
  fun transformedEllipseKeepsItsMatrix() {
    val ellipse = DrawableEllipse(Vec2(0f, 0f), Vec2(40f, 0f), Vec2(40f, 20f), -16777216, 1, true, true, 4f, Matrix())
    ellipse.applyTransform(Matrix().apply { setTranslate(15f, -5f) })
    val lines = arrayListOf<String>().also { ellipse.collectPoints(it) }
    // The p line stores the matrix scaled by 10000: a unit scale becomes 10000, and the
    // translation (15, -5) becomes 150000 -50000.
    assertTrue(lines[0], lines[0].startsWith("p 1 4 255 0 0 0 10000 0 0 10000 150000 -50000 [S 5]"))
    // A shape that is both filled and stroked ends with "f" and then "s".
    assertEquals(listOf("f", "s"), lines.takeLast(2))
    val back = parse("R 0 0 100 100\n" + lines.joinToString("\n")).single().form
    assertTrue(back.filled && back.stroked)
    val values = FloatArray(9).also { back.transform.getValues(it) }
    assertEquals(15f, values[Matrix.MTRANS_X], 0f)
    // The scaled integers convert back to the exact translation, so no tolerance is needed.
    assertEquals(-5f, values[Matrix.MTRANS_Y], 0f)
  }

  @Test
  fun parseIntsReadsSignedNumbersUpToTheFirstOtherCharacter() {
    val args = IntArray(6)
    // Reading stops at the "[" of the A tag after four numbers, even though six were allowed, and
    // the call returns that count.
    assertEquals(4, PathCodec.parseInts("c -12 7 300 -4 [A 1 2]", 6, args))
    assertEquals(listOf(-12, 7, 300, -4), args.take(4))
    // "12.5" yields 12 and stops at the dot, so the count is 1.
    assertEquals(1, PathCodec.parseInts("m 12.5 8", 2, args))
    assertEquals(12, args[0])
  }

  @Test
  fun bracketedTextKeepsEscapedBrackets() {
    // The backslash-escaped bracket stays in the extracted text, without its backslash.
    assertEquals("a]b", PathCodec.extractBracketed("p 0 [T a\\]b] x", 'T', 0))
    // With no T tag on the line, the result is null.
    assertEquals(null, PathCodec.extractBracketed("p 0 [S 2]", 'T', 0))
    // The text holds a "]" and a newline, yet collectPoints writes it on a single line that parses
    // back unchanged.
    val text = DrawableText(Vec2(5f, 6f), "first]\nsecond", -16777216, 24f, Matrix())
    val lines = arrayListOf<String>().also { text.collectPoints(it) }
    val back = parse("R 0 0 10 10\n" + lines.single()).single().text!!
    assertEquals("first]\nsecond", back.text)
  }

  @Test
  fun pointerMovesTheTappedShape() {
    // The stack starts from a rectangle outline with corners (100,100) and (300,200).
    val stack = EditStack("R 0 0 400 300\np 1 4 255 0 0 0\nm 100 100\nl 300 100\nl 300 200\nl 100 200\nz\ns", null)
    val view = drawView(stack)
    view.use(GraphicState.ToolName.Pointer, GraphicState.ShapeName.Freehand)
    val t = SystemClock.uptimeMillis()
    // a tap on the line selects it, a drag inside the selection moves it
    view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 100f, 0))
    view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200f, 100f, 0))
    assertTrue(view.hasSelection)
    // The drag starts at (200, 150), inside the selected rectangle, and moves it down by 100.
    view.drag(200f, 150f, 200f, 250f)
    // The move is stored as a translation in the p line, 100 × 10000 = 1000000, while the m and l
    // points stay as first drawn.
    assertTrue(view.graphicsData.toString(), view.graphicsData.contains("p 1 4 255 0 0 0 10000 0 0 10000 0 1000000\nm 100 100"))
    val moved = parse(view.graphicsData).single().form
    val start = moved.approximate(1f, Bezier.ApproxStrategy.BEST_FIT)
    // start[1] is the first point's y: 100 plus the 100 of the move.
    assertEquals(200f, start[1], 0.5f)
    // An index of 1 means the move is a single edit on top of the initial data.
    assertEquals(1, stack.index)
  }

  @Test
  fun pointerSelectsALineDrawnBackwards() {
    // The line runs from (300,200) to (100,100), and the tap below lands on its midpoint.
    val view = drawView(EditStack("R 0 0 400 300\np 1 4 255 0 0 0\nm 300 200\nl 100 100\ns", null))
    view.use(GraphicState.ToolName.Pointer, GraphicState.ShapeName.Freehand)
    val t = SystemClock.uptimeMillis()
    view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 150f, 0))
    view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200f, 150f, 0))
    assertTrue(view.hasSelection)
  }
}
