/*
 * Wraps one MediaRecorder or MediaPlayer at a time for a single file, tracking an IDLE, RECORDING
 * or PLAYING state and passing state changes and error codes to an optional StateListener.
 * startRecording and startPlayback both call stop() first, so any active recorder or player is
 * stopped and released before a new one is built. On success they keep the new object, stamp
 * startTimeMillis and enter the new state. On failure they release it and report an error code
 * without changing state. The player's completion and error callbacks also lead into stop(), which
 * returns the controller to IDLE.
 */
package com.ralralio.soundrecorder

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import java.io.File
import java.io.IOException

class AudioRecordingController(private var file: File) : MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    var listener: StateListener? = null
    internal var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    /**
     * Holds one of the State constants and is changed only through setState.
     */
    var state : Int = 0; private set
    var startTimeMillis = 0L
    /**
     * Set only when a recording stops, using whole seconds truncated from the elapsed
     * milliseconds: 2999 ms gives 2.
     */
    var durationSeconds = 0

    interface StateListener {
        fun onStateChanged(newState : Int)
        fun onErrorCode(errorCode : Int)
    }

    private object Errors {
        const val REASON_SDCARD_ERROR = 1
        const val REASON_CANNOT_RECORD = 2
        const val REASON_PHONE_IS_IN_USE = 3
    }

    object State {
        const val IDLE = 0                  // ready to use
        const val RECORDING = 1             // recording
        const val PLAYING = 2               // playing audio
    }
    private fun reportError(errorCode: Int) {
        listener?.onErrorCode(errorCode)
    }
    /**
     * Returning early on an unchanged value means the listener hears only real transitions.
     */
    private fun setState(newState: Int) {
        if (newState == state) return
        state = newState
        listener?.onStateChanged(state)
    }
    fun startPlayback() {
        stop()
        val newPlayer = MediaPlayer()
        try {
            newPlayer.setDataSource(file.absolutePath)
            newPlayer.setOnCompletionListener(this)
            newPlayer.setOnErrorListener(this)
            newPlayer.prepare()
            newPlayer.start()
        } catch (exception: IllegalArgumentException) {
            reportError(Errors.REASON_CANNOT_RECORD)
            newPlayer.release()
            player = null
            return
        } catch (exception: IOException) {
            reportError(Errors.REASON_SDCARD_ERROR)
            newPlayer.release()
            player = null
            return
        }
        player = newPlayer
        startTimeMillis = System.currentTimeMillis()
        setState(State.PLAYING)
    }
    fun startRecording(context: Context, outputFormat: Int) {
        stop()
        val newRecorder = MediaRecorder()
        // MediaRecorder needs the source, then the output format, then the encoder and file, all
        // before prepare(); any other order throws IllegalStateException.
        newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        newRecorder.setOutputFormat(outputFormat)
        newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
        newRecorder.setOutputFile(file.absolutePath)
        try {
            newRecorder.prepare()
        } catch (exception: IOException) {
            reportError(Errors.REASON_CANNOT_RECORD)
            newRecorder.reset()
            newRecorder.release()
            recorder = null
            return
        }
        try {
            newRecorder.start()
        } catch (e: RuntimeException) {
            // The user may have started a call at this point, which can interrupt the recording without warning.
            // In this case, offer a more specific error message:
            val audioManager = context.getSystemService (Context.AUDIO_SERVICE) as AudioManager
            if (audioManager.mode == AudioManager.MODE_IN_CALL || audioManager
                    .mode == AudioManager.MODE_IN_COMMUNICATION) {
                reportError(Errors.REASON_PHONE_IS_IN_USE)
            } else {
                reportError(Errors.REASON_CANNOT_RECORD)
            }
            // The recorder is reset and released on this path as well, so a failed start keeps no
            // native resources and leaves recorder null.
            newRecorder.reset()
            newRecorder.release()
            recorder = null
            return
        }
        recorder = newRecorder
        startTimeMillis = System.currentTimeMillis()
        setState(State.RECORDING)
    }

    /**
     * Has no effect while IDLE, so startRecording and startPlayback can call it even when nothing
     * is running.
     */
    fun stop() {
        if (state == State.RECORDING) {
            if (recorder != null) {
                if (state == State.RECORDING) {
                    recorder!!.stop()
                }
                recorder!!.release()
                recorder = null
                durationSeconds = ((System.currentTimeMillis() - startTimeMillis) / 1000).toInt()
                setState(State.IDLE)
            }
        } else if (state == State.PLAYING) {
            if (player != null) {
                if (state == State.PLAYING) {
                    player!!.stop()
                }
                player!!.release()
                player = null
                setState(State.IDLE)
            }
        }
    }

    override fun onCompletion(mp: MediaPlayer) {
        stop()
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so onCompletion is not also called.
     * stop() has already moved the state to IDLE before the error code reaches the listener.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        stop()
        reportError(Errors.REASON_SDCARD_ERROR)
        return true
    }
}
