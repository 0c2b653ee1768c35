/*
 * Base for image players that, outside fullscreen, carry a close button whose click runs every
 * pending action with the player. A single confirmed tap toggles the button: when hidden it fades
 * in over 200 ms and fades out again after 3 seconds, otherwise the scheduled fade is cancelled
 * and it fades out at once. update schedules that same 3-second fade, and runPendingActions
 * cancels it before the host callbacks run. Touches are only observed by the gesture detector,
 * never consumed.
 */
package com.ralralio.media

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.util.setAlphaAnimated

/**
 * Player base class for static images. A close button fades out after a delay and reappears on a tap.
 */
abstract class StillImagePlayer(
    context:Context,
    val uiScope:CoroutineScope,
    link:MediaHotspot,
    fullscreen:Boolean) : MediaHotspotView(context, link)
{
    /**
     * Null in fullscreen, where no button exists, so touches pass by without tap handling.
     */
    private val gestureDetector:GestureDetector?
    val closeButton:View?
    private var playJob:Job? = null

    init {
        // only non-fullscreen players get a close button
        if (!fullscreen) {
            val button = ImageButton(context).apply {
                setBackgroundResource(R.drawable.background_imagebutton_oval)
                setImageResource(R.drawable.ic_close_24dp)

                setOnClickListener {
                    pendingActions.forEach { it(this@StillImagePlayer) }
                }
            }

            gestureDetector =
                GestureDetector(context, object:GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapConfirmed(e:MotionEvent):Boolean
                    {
                        if (button.visibility != View.VISIBLE) {
                            button.setAlphaAnimated(1.0f, 200)

                            // and hide after some seconds
                            playJob = uiScope.launch {
                                delay(3000)
                                closeButton?.setAlphaAnimated(0.0f, 200)
                            }
                        }
                        else {
                            playJob?.cancel()
                            closeButton?.setAlphaAnimated(0.0f, 200)
                        }

                        return true
                    }
                })
            closeButton = button
        }
        else {
            closeButton = null
            gestureDetector = null
        }
    }

    /**
     * Each call launches a fresh fade-out on the UI scope, 3000 ms later with a 200 ms animation.
     */
    override fun update()
    {
        playJob = uiScope.launch {
            delay(3000)
            closeButton?.setAlphaAnimated(0.0f, 200)
        }

    }

    override fun runPendingActions()
    {
        // The pending fade is cancelled, then the host callbacks run.
        playJob?.cancel()
        super.runPendingActions()
    }

    override fun onInterceptTouchEvent(ev:MotionEvent):Boolean
    {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // keep the parent from intercepting this gesture
                parent.requestDisallowInterceptTouchEvent(true)
            }
        }

        gestureDetector?.onTouchEvent(ev)
        // Returning false leaves every event to the children, so the detector sees the gesture
        // without taking it over.
        return false
    }

    companion object {
        const val NO_FLAGS = 0
    }
}
