/*
 * Handles the page's audio calls by id, keeping one MediaPlayer, and one recorder with its output
 * file, for each id. Most actions answer success at once, and their results arrive later through
 * the messageChannel callback; status messages sent before that callback is registered are
 * dropped. Playback prepares asynchronously and starts when ready. Recording first asks for
 * microphone permission on the executor, and onDestroy releases every player and stops every
 * recorder.
 */
package com.ralralio.cordova.media

import android.Manifest
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import com.objectiflune.captureonthego.R
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import com.ralralio.soundrecorder.AudioRecordingController
import cordova.webview.CordovaHost
import cordova.webview.ResourceApi
import cordova.webview.activity
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's audio objects, by id: playing a source (remapped through the resource API), pausing,
 * seeking, volume, and recording to a file. State, duration, position and errors go to the page
 * through the "messageChannel" callback as {action: "status", status: {id, msgType, value}}.
 */
class Media(cordova: CordovaHost, private val resourceApi: ResourceApi) : CordovaPluginBase(cordova) {
  private val players = HashMap<String, MediaPlayer>()
  private val recorders = HashMap<String, Pair<AudioRecordingController, File>>()
  private var messageChannel: CallbackContext? = null

  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    val id = args.optString(0)
    when (action) {
      "messageChannel" -> {
        // Kept open through keepCallback, so every later status goes through this one callback.
        messageChannel = callbackContext
        return true
      }
      "create" -> players.remove(id)?.release()
      "startPlayingAudio" -> play(id, args.getString(1))
      "pausePlayingAudio" -> players[id]?.let { it.pause(); status(id, MEDIA_STATE, MEDIA_PAUSED) }
      "stopPlayingAudio" -> players[id]?.let { it.pause(); it.seekTo(0); status(id, MEDIA_STATE, MEDIA_STOPPED) }
      "seekToAudio" -> players[id]?.let { it.seekTo(args.getInt(1)); status(id, MEDIA_POSITION, it.currentPosition / 1000.0) }
      "setVolume" -> players[id]?.let { val volume = args.getDouble(1).toFloat(); it.setVolume(volume, volume) }
      "getCurrentPositionAudio" -> {
        // whole seconds; the status messages carry the fraction
        val player = players[id]
        if (player != null) status(id, MEDIA_POSITION, player.currentPosition / 1000.0)
        // -1 when no player exists for the id.
        callbackContext.success(player?.let { it.currentPosition / 1000 } ?: -1)
        return true
      }
      "startRecordingAudio" -> {
        val target = args.getString(1)
        cordova.executor.launch {
          // An empty result from the permission check ends with an aborted error and no recording.
          if (cordova.checkPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), true, R.string.permission_microphone_rational).isEmpty()) {
            error(id, MEDIA_ERR_ABORTED)
            return@launch
          }
          // A recorder already held under this id is stopped first.
          recorders.remove(id)?.first?.stop()
          // An absolute path is used as given; anything else is parsed as a URI, and only its last
          // segment is kept, under cordova.tempFile.
          val file = if (target.startsWith("/")) File(target) else File(cordova.tempFile, Uri.parse(target).lastPathSegment ?: target)
          val controller = AudioRecordingController(file)
          controller.listener = object : AudioRecordingController.StateListener {
            override fun onStateChanged(newState: Int) {
              // Only the RECORDING state maps to running; every other state is reported as
              // stopped.
              status(id, MEDIA_STATE, if (newState == AudioRecordingController.State.RECORDING) MEDIA_RUNNING else MEDIA_STOPPED)
            }
            override fun onErrorCode(errorCode: Int) = error(id, MEDIA_ERR_ABORTED)
          }
          // Stored before starting, so stop or release can find it even if starting reports an
          // error.
          recorders[id] = controller to file
          controller.startRecording(cordova.activity, MediaRecorder.OutputFormat.AMR_NB)
        }
      }
      "stopRecordingAudio" -> recorders.remove(id)?.let { (controller, file) ->
        controller.stop()
        // The duration is reported before the file path is returned.
        status(id, MEDIA_DURATION, controller.durationSeconds.toDouble())
        // Returns here so the plain success below is not also sent; with no recorder for the id,
        // the call falls through to that plain success.
        callbackContext.success(file.absolutePath)
        return true
      }
      "release" -> {
        players.remove(id)?.release()
        recorders.remove(id)?.first?.stop()
      }
      else -> return false
    }
    // Every handled action that has not returned above answers a plain success, even when the id
    // has no player.
    callbackContext.success()
    return true
  }

  private fun play(id: String, src: String) {
    val existing = players[id]
    // A known id resumes its player with no new source, so src is ignored.
    if (existing != null) {
      existing.start()
      status(id, MEDIA_STATE, MEDIA_RUNNING)
      return
    }
    val player = MediaPlayer()
    // Registered before preparing, so pause, seek and release reach it while it prepares.
    players[id] = player
    player.setOnCompletionListener { status(id, MEDIA_STATE, MEDIA_STOPPED) }
    // Returning true marks the error as handled, so the completion listener is not also called.
    player.setOnErrorListener { _, _, _ -> error(id, MEDIA_ERR_DECODE); true }
    player.setOnPreparedListener {
      // The duration is sent in seconds with its fraction, so 83500 ms becomes 83.5.
      status(id, MEDIA_DURATION, it.duration / 1000.0)
      it.start()
      status(id, MEDIA_STATE, MEDIA_RUNNING)
    }
    try {
      val uri = resourceApi.remapUri(Uri.parse(src))
      // A URI with no scheme or a file scheme is opened as a plain path; any other scheme, such as
      // content, is opened through the activity.
      if (uri.scheme == null || uri.scheme == "file") player.setDataSource(uri.path)
      else player.setDataSource(cordova.activity, uri)
      status(id, MEDIA_STATE, MEDIA_STARTING)
      player.prepareAsync()
    } catch (e: Exception) {
      // A failed source removes and releases the player, so a later play starts afresh.
      players.remove(id)?.release()
      error(id, MEDIA_ERR_ABORTED)
    }
  }

  private fun status(id: String, type: Int, value: Any) {
    val message = JSONObject().put("action", "status")
        .put("status", JSONObject().put("id", id).put("msgType", type).put("value", value))
    // With no registered channel the message is dropped; keepCallback leaves the channel open for
    // the next one.
    messageChannel?.sendPluginResult(PluginResult(PluginResult.Status.OK, message).also { it.keepCallback = true })
  }

  /**
   * Errors are status messages of the error type whose value is an object holding the code.
   */
  private fun error(id: String, code: Int) = status(id, MEDIA_ERROR, JSONObject().put("code", code))

  override fun onDestroy() {
    players.values.forEach { it.release() }
    players.clear()
    recorders.values.forEach { it.first.stop() }
    recorders.clear()
  }

  companion object {
    /**
     * Message types, sent as msgType.
     */
    const val MEDIA_STATE = 1
    const val MEDIA_DURATION = 2
    const val MEDIA_POSITION = 3
    const val MEDIA_ERROR = 9
    /**
     * State values sent with MEDIA_STATE.
     */
    const val MEDIA_STARTING = 1
    const val MEDIA_RUNNING = 2
    const val MEDIA_PAUSED = 3
    const val MEDIA_STOPPED = 4
    /**
     * Error codes, sent inside MEDIA_ERROR values.
     */
    const val MEDIA_ERR_ABORTED = 1
    const val MEDIA_ERR_DECODE = 3
  }
}
