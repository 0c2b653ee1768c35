/*
 * Draws a level-meter needle over a background drawable, and the needle's angle follows the peak
 * amplitude of the attached controller's recorder. While the controller is recording, each draw
 * schedules another 70 ms later, so the needle keeps moving. Otherwise the view redraws only when
 * invalidated, for example when recorder is assigned.
 */
package com.ralralio.soundrecorder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.objectiflune.captureonthego.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class VUMeter : View {
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    internal var recorder: AudioRecordingController? = null // Whenever it changes, we invalidate the view.
        set(controller) {
            field = controller
            invalidate()
        }
    private var angle = 0f
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        needlePaint.color = Color.WHITE
        shadowPaint.color = Color.argb(60, 0, 0, 0)
        setBackgroundResource(R.drawable.sound_recorder_vumeter)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var newAngle = 0.125f * PI.toFloat() // 22.5 degrees above the horizontal.
        val r = recorder
        if (r != null) {
            // maxAmplitude reports the peak since its previous call, so each frame sees the
            // loudest sample of the last interval. When nothing is recording, the meter reads
            // silence.
            val maxAmplitude: Int = if (r.state == AudioRecordingController.State.RECORDING) r.recorder?.maxAmplitude ?: 0 else 0
            // For example, an amplitude of 16384 gives 0.125π + 0.5 × 0.75π = 0.5π, a vertical
            // needle.
            newAngle += maxAmplitude.toFloat() / 32768 * (0.75f * PI.toFloat()) // Absolute target is 0.875 PI, or 157.5 degrees.
        }
        // Raise to the new angle immediately, but lower by at most 0.18 radians per frame.
        angle = if (newAngle > angle) newAngle else max(newAngle, angle - 0.18f)
        angle = min(0.875f * PI.toFloat(), angle)
        val center = width.toFloat() / 2
        // The pivot sits 10 px plus the dot radius above the bottom edge.
        val pivot = height.toFloat() - 3.5f - 10
        val length = height.toFloat() * 4 / 5
        val dx = sin(angle) * length
        val dy = cos(angle) * length
        // The tip lies at center − cos(angle)·length, pivot − sin(angle)·length, so angle 0 points
        // left and π/2 points straight up. The shadow is drawn 2 px right and down first, so the
        // needle covers it.
        canvas.drawLine(center - dy + 2, pivot - dx + 2, center + 2, pivot + 2, shadowPaint)
        canvas.drawCircle(center + 2, pivot + 2, 3.5f, shadowPaint)
        canvas.drawLine(center - dy, pivot - dx, center, pivot, needlePaint)
        canvas.drawCircle(center, pivot, 3.5f, needlePaint)
        val rr = recorder
        if (rr != null && rr.state == AudioRecordingController.State.RECORDING) {
            postInvalidateDelayed(70L)
        }
    }
}
