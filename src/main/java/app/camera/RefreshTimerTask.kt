package app.camera

import com.ralralio.cordova.camera2.CameraFragment
import java.util.TimerTask

/** Redraws the camera screen's date stamp; runs on the timer's thread, so the redraw is posted. */
class RefreshTimerTask(private val fragment: CameraFragment) : TimerTask() {
	override fun run() {
		fragment.myContainer.post { fragment.overlayView?.stampView?.invalidate() }
	}
}
