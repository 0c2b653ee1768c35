/*
 * Holds the drawing tool, colour, width, shape and text size chosen in the annotation UI. When
 * preferences are supplied, switching tools reloads that tool's saved settings, and changing
 * colour or width saves them under the current tool's key. Because the keys follow the current
 * tool, toolName must be set before colour or width for the values to land under the right tool.
 * Enum ordinals are both the stored preference ints and the indexes into the companion's parallel
 * id and value tables.
 */
package com.ralralio.cordova.graphicannot

import android.content.SharedPreferences
import android.graphics.Color
import app.util.AppPrefs
import com.objectiflune.captureonthego.R

internal class GraphicState(val preferences: SharedPreferences?) {

    /**
     * Pointer keeps the current colour, width and shape, and Text reloads only its colour and text
     * size. Example: switching to Marker with nothing saved gives width Medium, colour Blue and
     * shape Line.
     */
    var toolName = ToolName.Pencil
        set(value) {
            field = value
            if (preferences != null) {
                // restored values go to the backing fields, so they are not written back
                currentStrokeWidth = when (value) {
                    // The saved int is used directly as an ordinal, so reordering an enum changes
                    // what every stored preference means.
                    ToolName.Marker -> StrokeWidth.values()[preferences.getInt("MarkerWidth.annot", StrokeWidth.Medium.ordinal)]
                    ToolName.Pencil -> StrokeWidth.values()[preferences.getInt("PencilWidth.annot", StrokeWidth.Medium.ordinal)]
                    else -> currentStrokeWidth
                }
                currentStrokeColor = when (value) {
                    ToolName.Marker -> StrokeColor.values()[preferences.getInt("MarkerColor.annot", StrokeColor.Blue.ordinal)]
                    ToolName.Pencil -> StrokeColor.values()[preferences.getInt("PencilColor.annot", StrokeColor.Blue.ordinal)]
                    ToolName.Pointer -> currentStrokeColor
                    ToolName.Text -> StrokeColor.values()[preferences.getInt("TextColor.annot", StrokeColor.Blue.ordinal)]
                }
                shapeName = when (value) {
                    ToolName.Marker -> ShapeName.values()[preferences.getInt("MarkerShape.annot", ShapeName.Line.ordinal)]
                    ToolName.Pencil -> ShapeName.values()[preferences.getInt("PencilShape.annot", ShapeName.Freehand.ordinal)]
                    else -> shapeName
                }
                if (value === ToolName.Text) {
                    // The current size is passed as the default, so a first switch to Text keeps
                    // 24.
                    textSize = preferences.getInt("TextSize.annot", textSize)
                }
            }
        }

    /**
     * This is the backing store for strokeColor, written directly on tool switch so that a reload
     * is not saved back.
     */
    private var currentStrokeColor = StrokeColor.Blue

    var strokeColor: StrokeColor
        get() = currentStrokeColor
        set(value) {
            currentStrokeColor = value
            if (preferences != null) {
                // The key follows the current tool, so a Pointer colour is kept in memory only and
                // is lost when the tool changes.
                when (toolName) {
                    ToolName.Marker -> AppPrefs.putInt(preferences, "MarkerColor.annot", value.ordinal)
                    ToolName.Pencil -> AppPrefs.putInt(preferences, "PencilColor.annot", value.ordinal)
                    ToolName.Pointer -> Unit
                    ToolName.Text -> AppPrefs.putInt(preferences, "TextColor.annot", value.ordinal)
                }
            }
        }

    private var currentStrokeWidth = StrokeWidth.Small

    var strokeWidth: StrokeWidth
        get() = currentStrokeWidth
        set(value) {
            currentStrokeWidth = value
            if (preferences != null) {
                // Width is saved only for Marker and Pencil, matching the only tools whose width
                // is reloaded.
                when (toolName) {
                    ToolName.Marker -> AppPrefs.putInt(preferences, "MarkerWidth.annot", value.ordinal)
                    ToolName.Pencil -> AppPrefs.putInt(preferences, "PencilWidth.annot", value.ordinal)
                    else -> Unit
                }
            }
        }

    /**
     * shapeName and textSize are never saved by this class; they are only reloaded when the tool
     * is switched.
     */
    var shapeName = ShapeName.Freehand

    var textSize = 24

    /**
     * Ordinals index toolMenuIds and toolIconIds, so Marker maps to entry 0 of each.
     */
    enum class ToolName {
        Marker, Pencil, Pointer, Text
    }

    /**
     * Ordinals index penMenuIds, colorIconIds and colorValues, which all have six entries. The
     * marker tables have five entries, indexes 0 to 4, which cover Black through Yellow.
     */
    enum class StrokeColor {
        Black, Blue, Green, Red, Yellow, White
    }

    /**
     * Ordinals index widthMenuIds, widthIconIds, penWidthValues and markerWidthValues. For
     * example, Medium (ordinal 2) gives a pen width of 10 and a marker width of 25.
     */
    enum class StrokeWidth {
        XSmall, Small, Medium, Large, XLarge
    }

    /**
     * Ordinals index shapeMenuIds and shapeIconIds in the same order as this enum.
     */
    enum class ShapeName {
        Freehand, Line, Arrow, Rectangle, Ellipse
    }

    companion object {

        val toolMenuIds = intArrayOf(
                R.id.mitem_marker,
                R.id.mitem_pencil,
                R.id.mitem_pointer,
                R.id.mitem_text
        )

        val toolIconIds = intArrayOf(
                R.drawable.ic_edit_marker_24dp,
                R.drawable.ic_edit_pencil_24dp,
                R.drawable.ic_edit_pointer_24dp,
                R.drawable.ic_edit_text_24dp
        )

        val widthMenuIds = intArrayOf(
                R.id.mitem_linewidth1,
                R.id.mitem_linewidth2,
                R.id.mitem_linewidth3,
                R.id.mitem_linewidth4,
                R.id.mitem_linewidth5
        )

        val widthIconIds = intArrayOf(
                R.drawable.button_width_xsmall,
                R.drawable.button_width_small,
                R.drawable.button_width_medium,
                R.drawable.button_width_large,
                R.drawable.button_width_xlarge
        )

        val shapeMenuIds = intArrayOf(
                R.id.mitem_shape_freehand,
                R.id.mitem_shape_line,
                R.id.mitem_shape_arrow,
                R.id.mitem_shape_rectangle,
                R.id.mitem_shape_ellipse
        )

        val shapeIconIds = intArrayOf(
                R.drawable.ic_edit_freehand_24dp,
                R.drawable.ic_edit_line_24dp,
                R.drawable.ic_edit_arrow_24dp,
                R.drawable.ic_edit_rectangle_24dp,
                R.drawable.ic_edit_ellipse_24dp
        )

        val penMenuIds = intArrayOf(
                R.id.mitem_pen_black,
                R.id.mitem_pen_blue,
                R.id.mitem_pen_green,
                R.id.mitem_pen_red,
                R.id.mitem_pen_yellow,
                R.id.mitem_pen_white
        )

        val colorIconIds = intArrayOf(
                R.drawable.button_color_black,
                R.drawable.button_color_blue,
                R.drawable.button_color_green,
                R.drawable.button_color_red,
                R.drawable.button_color_yellow,
                R.drawable.button_color_white
        )

        /**
         * Green is rgb(0, 128, 0), not the brighter Color.GREEN.
         */
        val colorValues = intArrayOf(
                Color.BLACK, Color.BLUE, Color.rgb(0, 128, 0),
                Color.RED, Color.YELLOW, Color.WHITE
        )

        val markerMenuIds = intArrayOf(
                R.id.mitem_marker_gray,
                R.id.mitem_marker_blue,
                R.id.mitem_marker_green,
                R.id.mitem_marker_red,
                R.id.mitem_marker_yellow
        )

        val markerIconIds = intArrayOf(
                R.drawable.button_color_black2,
                R.drawable.button_color_blue2,
                R.drawable.button_color_green2,
                R.drawable.button_color_red2,
                R.drawable.button_color_yellow2
        )

        /**
         * An alpha of 102 out of 255 makes every marker stroke about 40% opaque, so the content
         * underneath stays visible.
         */
        val markerColorValues = intArrayOf(
                Color.argb(102, 0, 0, 0),
                Color.argb(102, 0, 174, 239),
                Color.argb(102, 0, 255, 26),
                Color.argb(102, 236, 0, 140),
                Color.argb(102, 255, 255, 0)
        )

        val penWidthValues = intArrayOf(1, 4, 10, 18, 25)

        val markerWidthValues = intArrayOf(10, 18, 25, 35, 50)

        /**
         * These are the selectable text sizes; the default textSize of 24 is entry 10.
         */
        val textSizeValues = intArrayOf(6, 7, 8, 9, 10, 11, 12, 14, 16, 18, 24, 36, 48, 72, 100, 150, 200)
    }
}
