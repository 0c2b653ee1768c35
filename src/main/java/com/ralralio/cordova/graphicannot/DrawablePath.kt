/*
 * Holds a general path as a list of text commands and replays them to draw, flatten and save the
 * shape. draw rebuilds one Path from the m, l, q and c commands and paints it whenever an s or f
 * command appears, flatten turns the same commands into a polygon with curves split by the Bézier
 * classes, and collectPoints writes a fresh header followed by the stored commands. Each of these
 * starts from index 1, so entry 0 is never read. Coordinates are parsed as integers into one
 * shared buffer, so calls must not overlap.
 */
package com.ralralio.cordova.graphicannot

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import app.listener.Vec2
import com.ralralio.cordova.graphicannot.PathCodec.appendColor
import com.ralralio.cordova.graphicannot.PathCodec.appendMatrix
import com.ralralio.cordova.graphicannot.PathCodec.parseInts
import util.formatWidth
import util.withTransform

class DrawablePath(
    color: Int,
    pathId: Int,
    stroked: Boolean,
    filled: Boolean,
    strokeWidth: Float,
    transform: Matrix,
    label: String,
    pathLines: List<String>
) : GraphicShape(stroked, filled, strokeWidth, transform) {
    private val color = color
    private val pathId = pathId
    private val label = label
    // Path commands, one per entry; entry 0 is skipped when drawing, flattening and saving
    val lines: List<String> = pathLines
    private val path: Path = Path() // Rebuilt by draw()
    private var fitCache: FloatArray? = null // Set by approximate()
    private var spacedCache: FloatArray? = null // Set by approximate()
    private val coords = IntArray(6) // Parse buffer shared by draw() and flatten()

    override fun approximate(tolerance: Float, strategy: Bezier.ApproxStrategy): FloatArray {
        // Each strategy's polygon is built once in local coordinates and kept, so the tolerance of
        // the first call for that strategy decides the points; only the copy is transformed.
        val values = if (strategy == Bezier.ApproxStrategy.BEST_FIT) {
            fitCache ?: flatten(tolerance, Bezier.ApproxStrategy.BEST_FIT).also { fitCache = it }
        } else {
            spacedCache ?: flatten(tolerance, Bezier.ApproxStrategy.BEST_SPACED).also { spacedCache = it }
        }
        val result = values.copyOf()
        transform.mapPoints(result)
        return result
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        paint.color = color
        paint.strokeWidth = strokeWidth
        // Only a starting style; each s or f command sets its own style before painting.
        paint.style = if (stroked) Paint.Style.STROKE else Paint.Style.FILL
        path.rewind()
        // With fewer than two entries the range is empty and nothing is drawn.
        for (line in 1..lines.size - 1) {
            val item = lines[line]
            when {
                // A command is used only when parseInts reports all the needed values; otherwise
                // the line is skipped.
                item.startsWith("m ") -> if (parseInts(item, 2, coords) == 2)
                    path.moveTo(coords[0].toFloat(), coords[1].toFloat())
                item.startsWith("l ") -> if (parseInts(item, 2, coords) == 2)
                    path.lineTo(coords[0].toFloat(), coords[1].toFloat())
                item.startsWith("q ") -> if (parseInts(item, 4, coords) == 4)
                    path.quadTo(coords[0].toFloat(), coords[1].toFloat(), coords[2].toFloat(), coords[3].toFloat())
                item.startsWith("c ") -> if (parseInts(item, 6, coords) == 6)
                    path.cubicTo(
                        coords[0].toFloat(), coords[1].toFloat(), coords[2].toFloat(),
                        coords[3].toFloat(), coords[4].toFloat(), coords[5].toFloat()
                    )
                item.contains('z') -> path.close()
                // The path is not reset after painting, so s followed by f paints the same outline
                // stroked and then filled, and later commands extend it.
                item.contains('s') -> {
                    if (!path.isEmpty) {
                        paint.style = Paint.Style.STROKE
                        canvas.withTransform(transform) { drawPath(path, paint) }
                    }
                }
                item.contains('f') -> {
                    if (!path.isEmpty) {
                        paint.style = Paint.Style.FILL
                        // The third character picks the fill rule: "f 1" fills even-odd, a bare
                        // "f" or any other value uses winding.
                        path.fillType = if (item.length > 2 && item[2] == '1')
                            Path.FillType.EVEN_ODD else Path.FillType.WINDING
                        canvas.withTransform(transform) { drawPath(path, paint) }
                    }
                }
            }
        }
    }

    override fun collectPoints(list: ArrayList<String>) {
        val header = StringBuilder().apply {
            // The header holds id, width, colour, the matrix only when not identity, and the label
            // if present.
            append('p').append(' ').append(pathId).append(' ').append(formatWidth(strokeWidth)).append(' ')
            appendColor(color, this)
            if (!transform.isIdentity) {
                append(' ')
                appendMatrix(transform)
            }
            if (label.isNotEmpty()) append(' ').append(label)
        }.toString()
        list.add(header)
        for (file in lines.indices) if (file > 0) list.add(lines[file])
    }

    /**
     * Flattens (converts to polygon) the shape with the specified tolerance.
     */
    private fun flatten(tolerance: Float, strategy: Bezier.ApproxStrategy): FloatArray {
        // Passed to each curve as its step, four times the tolerance.
        val step1 = 4 * tolerance
        val list = ArrayList<Vec2>()
        // Start of the current subpath, appended again on z so the polygon closes; before any m it
        // is the origin.
        var ms = Vec2()
        for (i in 1..lines.size - 1) {
            val line = lines[i]
            when {
                line.startsWith("m ") -> if (parseInts(line, 2, coords) == 2) {
                    ms = Vec2(coords[0].toFloat(), coords[1].toFloat())
                    list.add(ms)
                }
                line.startsWith("l ") -> if (parseInts(line, 2, coords) == 2) {
                    list.add(Vec2(coords[0].toFloat(), coords[1].toFloat()))
                }
                line.startsWith("q ") -> if (parseInts(line, 4, coords) == 4) {
                    // Curves start at the last polygon point, so a q or c before any point is
                    // dropped.
                    val last = list.lastOrNull()
                    if (last != null) {
                        val curve = QuadraticBezier(
                            last,
                            Vec2(coords[0].toFloat(), coords[1].toFloat()),
                            Vec2(coords[2].toFloat(), coords[3].toFloat()), step1
                        )
                        list.addAll(curve.toPolygon(true, strategy))
                    }
                }
                line.startsWith("c ") -> if (parseInts(line, 6, coords) == 6) {
                    val last = list.lastOrNull()
                    if (last != null) {
                        val curve = CubicBezier(
                            last,
                            Vec2(coords[0].toFloat(), coords[1].toFloat()),
                            Vec2(coords[2].toFloat(), coords[3].toFloat()),
                            Vec2(coords[4].toFloat(), coords[5].toFloat()), step1
                        )
                        list.addAll(curve.toPolygon(true, strategy))
                    }
                }
                // Only lines starting with z count here; s and f lines add nothing to the polygon.
                line.startsWith("z") -> list.add(ms)
            }
        }
        val result = FloatArray(list.size * 2)
        list.forEachIndexed { index, point ->
            result[index * 2] = point.x
            result[index * 2 + 1] = point.y
        }
        return result
    }
}
