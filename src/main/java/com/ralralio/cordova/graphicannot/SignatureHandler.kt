/*
 * Shows a dialog for capturing a signature on a SignatureDrawView of the given width and height,
 * with the pencil preset to small black strokes. When a uri is given, the image is decoded on the
 * IO dispatcher and then set as the view's background back on uiScope; a null decode keeps the
 * grey background. The OK and Cancel buttons use listeners that receive this handler, which is how
 * they reach callbackContext and onDismiss.
 */
package com.ralralio.cordova.graphicannot

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.ViewGroup
import app.listener.CancelClickListener
import app.listener.EditStack
import app.listener.SaveClickListener
import app.util.BitmapUtils
import app.util.DialogBuilder
import com.ralralio.cordova.CallbackContext
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SignatureHandler(
  private val width: Int,
  private val height: Int,
  private val label: String,
  private val uri: Uri?,
  private val context: Context,
  private val uiScope: CoroutineScope,
  internal val callbackContext: CallbackContext,
  internal val onDismiss: () -> Unit,
) : Runnable {
  override fun run() {
    val drawView = SignatureDrawView(context, width, height, EditStack(label, null)).apply {
      setBackgroundColor(Color.rgb(221, 221, 221))
      uri?.let { uri ->
        // When it comes to perform ths operation on background,
        // ensure uri is not null.
        uiScope.launch {
          // Decoding runs off the UI thread; a null bitmap ends the coroutine without touching the
          // view.
          val bitmap = withContext(Dispatchers.IO) {
            BitmapUtils.decodeUri(this@SignatureHandler.context, uri)
          } ?: return@launch
          val bg = BitmapDrawable(this@SignatureHandler.context.resources, bitmap)
          background = bg
        }
      }

      // Ensure pencil is set by default.
      val state = GraphicState(null).also {
        // Makes the pencil the active tool with a black, small stroke before the user draws.
        it.toolName = GraphicState.ToolName.Pencil
        it.strokeColor = GraphicState.StrokeColor.Black
        it.strokeWidth = GraphicState.StrokeWidth.Small
      }
      pencilTool.setState(state)

      // Default width/height.
      layoutParams = ViewGroup.LayoutParams(-1, -2)
    }

    val title = context.getString(R.string.signature)
    val dialog = DialogBuilder(context).apply {
      builder.setTitle(title)
      builder.also { ab ->
        ab.setView(drawView)
        ab.setCancelable(false)
        ab.setPositiveButton(android.R.string.ok, SaveClickListener(drawView, this@SignatureHandler))
        ab.setNegativeButton(android.R.string.cancel, CancelClickListener(this@SignatureHandler))
        // With setCancelable(false), back press and outside touches do not cancel, so this runs
        // only if code cancels the dialog.
        ab.setOnCancelListener {
          callbackContext.sendResult(0)
          onDismiss()
        }
      }
    }.builder.show()

    // Applied after show() so the dialog window spans the full width and wraps its height.
    dialog.window?.setLayout(-1, -2)
  }
}
