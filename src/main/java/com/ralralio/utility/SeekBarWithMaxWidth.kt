/*
 * A seek bar that caps its measured width at a maxWidth dimension read from the
 * SeekBarWithMaxWidth styleable, but only when the parent imposes an AT_MOST limit.
 */
package com.ralralio.utility

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import com.objectiflune.captureonthego.R
import kotlin.math.min

class SeekBarWithMaxWidth(context: Context, attrs: AttributeSet?) : androidx.appcompat.widget.AppCompatSeekBar(context, attrs)
{
    /**
     * Index 0 is the styleable's first attribute; with no attrs or the attribute unset there is no
     * cap (Integer.MAX_VALUE).
     */
    private val maxWidth = attrs?.let()
    {
        val a = context.obtainStyledAttributes(it, R.styleable.SeekBarWithMaxWidth)
        val dimension = a.getDimensionPixelSize(0, Integer.MAX_VALUE)

        a.recycle()
        dimension
    } ?: Integer.MAX_VALUE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // EXACTLY and UNSPECIFIED keep super's width; AT_MOST 800 px with a maxWidth of 400 gives
        // 400.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)
        {
            setMeasuredDimension(min(MeasureSpec.getSize(widthMeasureSpec), maxWidth), measuredHeight)
        }
    }
}
