/*
 * Hosts a CameraX preview with capture, flash, torch and camera-switch controls, plus an optional
 * live date stamp drawn just above the preview. onCreate reads the options from the fragment
 * arguments, and they must exist before onCreateView runs. onCreateView builds the views, binds a
 * LifecycleCameraController and refreshes the flash and torch buttons once the camera is
 * initialized. The capture callbacks pause the camera, deliver results through sendSingleResult
 * and resume it. A confirmation overlay hooks in through backPressedAction and
 * configChangeListener and clears both when it closes, while a back press waits on pendingTask as
 * long as it is active.
 */
package com.ralralio.cordova.camera2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import app.camera.ImageSaver
import app.camera.RefreshTimerTask
import app.camera.ShutterSound
import app.camera.StampOverlay
import app.camera.ThumbSpec
import app.stamp.DateStampStyle
import app.util.BackPressHandler
import app.util.BitmapUtils
import app.util.CoroutineFragment
import app.util.DisplayUtils
import com.objectiflune.captureonthego.R
import java.io.File
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements BackPressHandler, so a back press can close the confirmation overlay or wait for a
 * running capture before the host handles it.
 */
class CameraFragment: CoroutineFragment(), BackPressHandler {

	companion object {
		/**
		 * Kept in the companion, so one instance is shared by every CameraFragment.
		 */
		internal val shutterSound = ShutterSound()

		/**
		 * Places the confirmation buttons. In landscape, OK sits at the right edge centred
		 * vertically and back sits at the bottom right. In portrait, OK is at the bottom centre
		 * and back at the bottom left. Assigning layoutParams back to each view makes it request a
		 * new layout.
		 */
		internal fun applyGravity(buttonOk: View, buttonBack: View, landscape: Boolean) {
			val okLayoutParams = buttonOk.layoutParams as FrameLayout.LayoutParams
			val backLayoutParams = buttonBack.layoutParams as FrameLayout.LayoutParams

			if (landscape) {
				okLayoutParams.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
				backLayoutParams.gravity = Gravity.RIGHT or Gravity.BOTTOM
			} else {
				okLayoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
				backLayoutParams.gravity = Gravity.LEFT or Gravity.BOTTOM
			}

			buttonOk.layoutParams = okLayoutParams
			buttonBack.layoutParams = backLayoutParams
		}

		/**
		 * Rebinds the controller to the fragment lifecycle after pauseCamera. It restarts the
		 * one-second refresh task only when a stamp timer exists, which happens between onResume
		 * and onPause with stamping on. Errors are logged and swallowed, so callers never get an
		 * exception from here.
		 */
		internal fun resumeCamera(v: CameraFragment) {
			try {
				val controller = v.cameraView.controller
				if(controller != null && controller is LifecycleCameraController) {
					// Refresh the flash and torch buttons once the camera is ready
					controller.initializationFuture.addListener({
						v.updateFlashButton(controller)
						v.updateTorchButton(controller)
					}, ContextCompat.getMainExecutor(v.cameraView.context))

					controller.bindToLifecycle(v)

					// Cancelling the previous task first leaves at most one refresh task scheduled
					// by this method.
					v.timerTask?.cancel()
					v.timerTask = if(v.timer != null) RefreshTimerTask(v).also {
						v.timer?.scheduleAtFixedRate(it, 0, 1000)
					} else null
				}
			} catch(e: Exception) {
				Log.e("CameraFragment", "Cannot resume camera", e)
			}
		}

		/**
		 * Unbinds the camera so the preview stops while a photo is processed or confirmed, and
		 * drops the refresh task. The timer itself stays alive for the next resumeCamera.
		 */
		internal fun pauseCamera(fragment: CameraFragment) {
			try {
				val controller = fragment.cameraView.controller
				if(controller != null) {
					if(controller is LifecycleCameraController) {
						controller.unbind()
					}
					fragment.timerTask?.cancel()
					fragment.timerTask = null
				}
			} catch(e: Exception) {
				Log.e("CameraFragment", "Cannot resume camera", e)
			}
		}

		/**
		 * Records the file, shows a thumbnail of bitmap on the last-capture button and then
		 * reports the file through captureCallback. The thumbnail bound is the ThumbSpec size when
		 * a spec exists, otherwise the button's inner size. For example, a 200 px wide button with
		 * 16 px padding on each side gives maxW 168.
		 */
		internal suspend fun sendSingleResult(fragment: CameraFragment, bitmap: Bitmap, file: File) {
			fragment.savedFiles.add(file)
			val thumbSpec = fragment.options.thumbnailSpec
			val result = fragment.buttonLastCapture
			val maxW = thumbSpec?.width ?: (result.width - result.paddingLeft - result.paddingRight)
			val maxH =  thumbSpec?.height ?: (result.height - result.paddingTop - result.paddingBottom)
			try {
				// Generate the thumbnail and save it
				// if an extension was provided
				val thumb = withContext(Dispatchers.IO) {
					val size = ImageSaver.thumbnailSize(
						bitmap.width,
						bitmap.height,
						maxW,
						maxH
					)
					val thumb: Bitmap? = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true)
					val thumbExt = thumbSpec?.extension?.trim()
					if(thumb != null && thumbExt?.isNotEmpty() == true) {
						// The extension is appended to the full path, so photo.jpg with extension
						// .thumb becomes photo.jpg.thumb, written as JPEG at quality 80.
						BitmapUtils.saveJpeg(thumb, File("${file.absolutePath}$thumbExt"), 80)
					}
					thumb
				}
				result.setImageBitmap(thumb)
				result.visibility = View.VISIBLE
			} catch(e: Throwable) {
				// Cancellation is rethrown so the coroutine still ends. Any other failure only
				// costs the thumbnail.
				if(e is CancellationException) throw e
				Log.e("CameraFragment", "Cannot create thumbnail", e)
			} finally {
				// Runs after success, failure and cancellation alike, so the callback is told
				// about the saved file in every case.
				fragment.captureCallback?.invoke(file)
			}
		}
	}

	/**
	 * Settings read from the fragment arguments. The capture callbacks treat format 1 as PNG, and
	 * -1 for width, height or cameraDirection is what onCreate uses when there are no arguments.
	 */
	internal class CaptureOptions(
		val width: Int,
		val height: Int,
		val format: Int,
		val quality: Int,
		val fast: Boolean,
		val cameraDirection: Int,
		val stamping: DateStampStyle?,
		val thumbnailSpec: ThumbSpec?,
		val destination: String?
	)

	/**
	 * Set while a confirmation overlay is shown, so orientation changes also reposition its
	 * buttons. It is cleared when the overlay closes.
	 */
	internal var configChangeListener: ((Configuration) -> Unit)? = null
	internal var captureCallback: ((File) -> Unit)? = null
	internal var postProcessor: (suspend (File, File, Date) -> Bitmap?)? = null

	internal lateinit var myContainer: ViewGroup
	internal lateinit var cameraView: PreviewView
	private lateinit var buttonTakePhoto: View
	private lateinit var buttonSwitchCam: View
	private lateinit var flashButtonGroup: LinearLayout
	private lateinit var buttonSwitchFlash: ImageView
	private lateinit var buttonSwitchTorch: ImageView
	private lateinit var imageResultGroup: View
	private lateinit var buttonLastCapture: ImageView
	internal lateinit var captureIndicator: View
	internal lateinit var options: CaptureOptions

	/**
	 * Starts on the back camera.
	 */
	internal var cameraFacing: Int = CameraSelector.LENS_FACING_BACK
	// 0 = off, 1 = on, 2 = auto
	internal var flashMode: Int = 0
	/**
	 * While true, capture flash is forced off and the flash button is disabled.
	 */
	internal var torchOn = false
	/**
	 * Created in onResume only when stamping is on, and cancelled in onPause.
	 */
	private var timer: Timer? = null
	private var timerTask: TimerTask? = null
	/**
	 * One-shot action for the next back press. handleBackPress clears it before running it.
	 */
	internal var backPressedAction: (() -> Unit)? = null
	/**
	 * Each file passed to sendSingleResult is appended here in delivery order.
	 */
	internal val savedFiles = mutableListOf<File>()
	/**
	 * While this is active, a back press waits for it to complete and then repeats the press
	 * through the activity.
	 */
	internal var pendingTask: CompletableDeferred<Unit>? = null
	internal var overlayView: StampOverlay? = null
	/**
	 * The coroutine waiting on pendingTask. Each new back press replaces it.
	 */
	private var job2: Job? = null
	/**
	 * A single worker thread, shut down in onDestroy.
	 */
	internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

	/**
	 * Moves the shutter, flash group, camera switch and last-result thumbnail to suit the
	 * orientation. ROTATION_270 landscape mirrors the other landscape layout, so the shutter goes
	 * to the left edge instead of the right. When an activity is attached, the flash and torch
	 * buttons are refreshed 100 ms later through the view's message queue.
	 */
	@SuppressLint("RtlHardcoded")
	private fun adjustLayoutForOrientation(configuration: Configuration) {
		val activity = getActivity()
		if (activity != null) {
			view?.postDelayed({
				cameraView.controller?.let {
					updateFlashButton(it)
					updateTorchButton(it)
				}
			}, 100)
		}
		val cameraControlsLayoutParams = buttonTakePhoto.layoutParams as FrameLayout.LayoutParams
		val flashButtonsLayoutParams = flashButtonGroup.layoutParams as FrameLayout.LayoutParams
		val switchCamButtonLayoutParams = buttonSwitchCam.layoutParams as FrameLayout.LayoutParams
		val resultButtonLayoutParams = imageResultGroup.layoutParams as FrameLayout.LayoutParams

		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Falls back to 0 when there is no activity or display, and 0 selects the non-270
			// layout.
			val rotation = getActivity()?.let { DisplayUtils.getDisplayCompat(it)?.rotation } ?: 0

			if (rotation == Surface.ROTATION_270) {
				cameraControlsLayoutParams.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
				flashButtonGroup.orientation = LinearLayout.VERTICAL
				flashButtonsLayoutParams.gravity = Gravity.TOP or Gravity.RIGHT
				switchCamButtonLayoutParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
				resultButtonLayoutParams.gravity = Gravity.BOTTOM or Gravity.LEFT
			} else {
				cameraControlsLayoutParams.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
				flashButtonGroup.orientation = LinearLayout.VERTICAL
				flashButtonsLayoutParams.gravity = Gravity.TOP or Gravity.LEFT
				switchCamButtonLayoutParams.gravity = Gravity.BOTTOM or Gravity.LEFT
				resultButtonLayoutParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
			}
		} else {
			cameraControlsLayoutParams.gravity =
				Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
			flashButtonGroup.orientation = LinearLayout.HORIZONTAL
			flashButtonsLayoutParams.gravity = Gravity.TOP or Gravity.RIGHT
			switchCamButtonLayoutParams.gravity = Gravity.BOTTOM or Gravity.LEFT
			resultButtonLayoutParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
		}

		buttonTakePhoto.layoutParams = cameraControlsLayoutParams
		flashButtonGroup.layoutParams = flashButtonsLayoutParams
		buttonSwitchCam.layoutParams = switchCamButtonLayoutParams
		imageResultGroup.layoutParams = resultButtonLayoutParams
	}

	/**
	 * Pushes the flash mode to the controller and shows the button only when the camera reports a
	 * flash unit. cameraInfo is null before initialization, which also hides the button. With the
	 * torch on, capture flash is forced off whatever mode is stored.
	 */
	internal fun updateFlashButton(controller: CameraController) {
		val capabilities = controller.cameraInfo
		if(capabilities?.hasFlashUnit() == true) {
			var flashMode: Int
			if(torchOn) {
				flashMode = ImageCapture.FLASH_MODE_OFF
			} else {
				flashMode = when(this@CameraFragment.flashMode){
					1 -> ImageCapture.FLASH_MODE_ON
					2 -> ImageCapture.FLASH_MODE_AUTO
					else -> ImageCapture.FLASH_MODE_OFF
				}
			}


			controller.imageCaptureFlashMode = flashMode
			if (buttonSwitchFlash.visibility != View.VISIBLE) {
				buttonSwitchFlash.visibility = View.VISIBLE
			}
			refreshFlashIcon()
		} else {
			buttonSwitchFlash.clearAnimation()
			buttonSwitchFlash.visibility = View.GONE
		}
	}

	/**
	 * Applies torchOn to the camera and swaps the torch icon. Like the flash button, it is hidden
	 * when there is no flash unit.
	 */
	internal fun updateTorchButton(controller: CameraController) {
		val capabilities = controller.cameraInfo
		if (capabilities?.hasFlashUnit() == true) {
			if(torchOn) {
				controller.imageCaptureFlashMode = ImageCapture.FLASH_MODE_OFF
			}
			controller.enableTorch(torchOn)
			if (buttonSwitchTorch.visibility != View.VISIBLE) {
				buttonSwitchTorch.visibility = View.VISIBLE
			}
			buttonSwitchTorch.setImageResource(
				if(torchOn)
					R.drawable.ic_flash_torch_white_24dp
				else
					R.drawable.ic_flash_torch_off_white_24dp
			)
			refreshFlashIcon()
		} else {
			buttonSwitchTorch.clearAnimation()
			buttonSwitchTorch.visibility = View.GONE
		}
	}

	/**
	 * The icon follows the stored mode even while the torch forces capture flash off, and the
	 * button is disabled for that time.
	 */
	internal fun refreshFlashIcon() {
		buttonSwitchFlash.setImageResource(
			when (this@CameraFragment.flashMode) {
				1 -> R.drawable.ic_flash_on_24dp
				2 -> R.drawable.ic_flash_auto_24dp
				else -> R.drawable.ic_flash_off_24dp
			}
		)
		buttonSwitchFlash.isEnabled = !torchOn
	}

	/**
	 * The options must be set here because onCreateView reads options.stamping.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val bundle = arguments
		options = if(bundle != null) {

			// A stamp needs exactly three strings; any other array size turns stamping off.
			val stampStyle = bundle.getStringArray("stamp")?.takeIf { it.size == 3 }?.run {
				DateStampStyle(this[0], this[1], this[2])
			}

			// A thumbnail spec exists only when tbext is non-empty. A missing tbwidth or tbheight
			// reads as 0.
			val thumbSpec = bundle.getString("tbext", null)?.takeIf {
				it.isNotEmpty()
			}?.run {
				ThumbSpec(this, bundle.getInt("tbwidth"), bundle.getInt("tbheight"))
			}

			CaptureOptions(
				width = bundle.getInt("width"),
				height = bundle.getInt("height"),
				format = bundle.getInt("format"),
				quality = bundle.getInt("quality"),
				fast = bundle.getBoolean("fast"),
				cameraDirection = bundle.getInt("camdir", -1),
				stamping = stampStyle,
				thumbnailSpec = thumbSpec,
				destination = bundle.getString("dest")
			)

		} else {
			// Without arguments the size is unknown, format is 0 (not PNG), quality is 50 and fast
			// mode is on, with no stamp, thumbnail or destination.
			CaptureOptions(
				-1, -1,
				0, 50,
				true,
				-1,
				null, null, null
			)
		}
	}

	/**
	 * The views are looked up before adjustLayoutForOrientation runs, because it needs them. The
	 * controller is bound to the fragment lifecycle, not the view lifecycle.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = container?.context ?: inflater.context
		myContainer = inflater.inflate(R.layout.camera2_preview, container, false) as ViewGroup
		cameraView = myContainer.findViewById(R.id.preview_view)
		cameraView.scaleType = PreviewView.ScaleType.FIT_CENTER

		buttonTakePhoto = myContainer.findViewById(R.id.button_take_photo)
		flashButtonGroup = myContainer.findViewById(R.id.flash_buttons_group)
		buttonSwitchFlash = myContainer.findViewById(R.id.button_switch_flash)
		buttonSwitchTorch = myContainer.findViewById(R.id.button_switch_torch)
		imageResultGroup = myContainer.findViewById(R.id.image_result_group)
		buttonLastCapture = myContainer.findViewById(R.id.button_last_result)
		buttonSwitchCam = myContainer.findViewById(R.id.button_switch_camera)
		captureIndicator = myContainer.findViewById(R.id.capture_indicator)


		buttonSwitchFlash.setOnClickListener(FlashOrCaptureClickListener(this, 0))
		buttonSwitchTorch.setOnClickListener(TorchOrSwitchClickListener(this, 0))
		buttonSwitchCam.setOnClickListener(TorchOrSwitchClickListener(this, 1))
		val configuration = context.resources.configuration
		adjustLayoutForOrientation(configuration)

		// Add stamping overlay if set
		options.stamping?.let { stampStyle ->
			val overlay = StampOverlay(context)
			val textSizeRatio = stampStyle.textSizeRatio
			val gravity = stampStyle.gravity
			// Stamp position flags: 1 = left, 2 = right, 0x10 = top, 0x20 = bottom
			val gravityH = when {
				(gravity and 1) == 1 -> Gravity.LEFT
				(gravity and 2) == 2 -> Gravity.RIGHT
				else -> Gravity.CENTER_HORIZONTAL
			}
			// For example, gravity 0x21 gives LEFT and BOTTOM. When both horizontal bits are set
			// LEFT wins, and likewise TOP wins over BOTTOM.
			val gravityV = when {
				(gravity and 0x10) == 0x10 -> Gravity.TOP
				(gravity and 0x20) == 0x20 -> Gravity.BOTTOM
				else -> Gravity.CENTER_VERTICAL
			}

			with(overlay.stampView) {
				text = null
				dateFormat = stampStyle.dateFormat
				this.textSizeRatio = textSizeRatio
				this.gravity = gravityH or gravityV
				padding = 0
				invalidate()
			}
			// Inserting at index + 1 puts the stamp directly above the preview in drawing order.
			val index = myContainer.indexOfChild(cameraView)
			myContainer.addView(overlay.stampView, index + 1)
			overlayView = overlay
		}

		// Start the camera
		try {
			val controller = LifecycleCameraController(context)
			// Update the buttons once the camera is initialized
			controller.initializationFuture.addListener({
				updateFlashButton(controller)
				updateTorchButton(controller)
			}, ContextCompat.getMainExecutor(context))

			cameraView.controller = controller

			controller.bindToLifecycle(this)
		} catch(e: Exception) {
			// If binding fails, the preview has no camera, but the rest of the UI is still built
			// and returned.
			Log.e("CameraFragment", "LifecycleCameraController binding failed", e)
		}

		buttonTakePhoto.setOnClickListener(FlashOrCaptureClickListener(this, 1))
		return myContainer
	}

	override fun onDestroy() {
		super.onDestroy()
		// shutdown lets queued work finish but accepts no new tasks.
		executor.shutdown()
	}

	/**
	 * A pending overlay action takes priority, then a running capture. Returning false lets the
	 * host handle the press. backPressedAction is cleared before it runs, so a second press cannot
	 * run it twice.
	 */
	override fun handleBackPress(): Boolean {
		val action = backPressedAction
		backPressedAction = null
		if(action != null) {
			action()
			return true
		} else {
			val task = pendingTask
			if(task != null && task.isActive) {
				job2?.cancel()
				// Cancelling the previous waiter stops repeated presses from queuing several back
				// presses on the activity.
				job2 = launch {
					task.await()
					activity?.onBackPressed()
				}
				return true
			} else {
				return false
			}
		}
	}

	override fun onResume() {
		super.onResume()

		val activity = getActivity()
		val controller = cameraView.controller

		// Here only a lit torch is reapplied to the camera.
		if (activity != null && controller != null && torchOn) {
			updateTorchButton(controller)
		}

		if(options.stamping != null && activity != null) {
			val timer = Timer()
			val task = object: TimerTask() {
				override fun run() {
					// TimerTask runs on the timer's own thread, so the redraw is posted to the
					// container's UI thread.
					myContainer.post { overlayView?.stampView?.invalidate() }
				}
			}
			// The first redraw happens at once, then every 1000 ms.
			timer.scheduleAtFixedRate(task, 0, 1000)
			this.timerTask = task
			this.timer = timer
		}
	}

	override fun onStart() {
		super.onStart()
		val activity: Activity? = getActivity()

		activity?.also {
			// The top of the visible frame is where the window content starts below the system
			// bars. For example, a frame starting at y = 63 gives the flash group a 63 px top
			// margin.
			val topMargin = Rect().let { rect ->
				activity.window.decorView.getWindowVisibleDisplayFrame(rect)
				rect.top
			}

			with(this.flashButtonGroup) {
				val layoutParams = this.layoutParams
				if(layoutParams is ViewGroup.MarginLayoutParams) {
					layoutParams.topMargin = topMargin
					this.layoutParams = layoutParams
				}
			}
		}
	}

	/**
	 * The timer thread ends on every pause, and onResume creates a new one.
	 */
	override fun onPause() {
		timerTask?.cancel()
		timerTask = null
		timer?.cancel()
		timer = null
		super.onPause()
	}

	/**
	 * The overlay listener runs only after the main controls have been repositioned.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		adjustLayoutForOrientation(newConfig)
		configChangeListener?.invoke(newConfig)
	}
}
