/*
 * An image button that implements Checkable. Each click flips the state, notifies
 * onCheckedChangeListener and redraws. While checked, a filled bar indicatorSize pixels tall, in
 * the theme's accent colour, is drawn across the bottom edge above the image.
 */
package com.ralralio.utility

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageButton
import com.objectiflune.captureonthego.R
import app.common.themeColor

@Suppress("MemberVisibilityCanBePrivate")
class ToggleImageButton(context: Context, attrs: AttributeSet?) : androidx.appcompat.widget.AppCompatImageButton(context, attrs), Checkable
{
    private var checked = false
    private val indicatorSize = context.resources.getDimensionPixelSize(R.dimen.toggle_indicator_size)
    private val paint = Paint()

    var onCheckedChangeListener: ((ToggleImageButton, Boolean) -> Unit)? = null

    init
    {
        setup(context)
    }

    private fun setup(context: Context)
    {
        paint.color = context.themeColor(android.R.attr.colorAccent, Color.WHITE)
        paint.style = Paint.Style.FILL

        // Without this, onDraw would not be called and the indicator would never be painted.
        setWillNotDraw(false)
    }

    override fun isChecked(): Boolean { return checked }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)

        if (checked)
        {
            val width = width
            val height = height

            // The rectangle spans the full width and covers the bottom indicatorSize pixels of the
            // view.
            canvas.drawRect(0f, (height - indicatorSize).toFloat(), width.toFloat(), height.toFloat(), paint)
        }
    }

    override fun performClick(): Boolean
    {
        // Toggling comes before super.performClick so click listeners already see the new state.
        toggle()

        return super.performClick()
    }

    override fun setChecked(checked: Boolean)
    {
        // Setting the current value again neither calls the listener nor redraws.
        if (checked != this.checked)
        {
            this.checked = checked

            onCheckedChangeListener?.invoke(this, checked)
            invalidate()
        }
    }

    override fun toggle()
    {
        isChecked = !isChecked
    }
}
