package app.listener

import android.content.DialogInterface
import com.ralralio.cordova.graphicannot.SignatureDrawView
import com.ralralio.cordova.graphicannot.SignatureHandler

/** The signature dialog's OK: hands the drawing data to the page. */
internal class SaveClickListener(private val drawView: SignatureDrawView, private val handler: SignatureHandler)
  : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    handler.callbackContext.success(drawView.graphicsData.toString())
    handler.onDismiss()
  }
}

/** The signature dialog's Cancel: answers 0. */
internal class CancelClickListener(private val handler: SignatureHandler) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    handler.callbackContext.sendResult(0)
    handler.onDismiss()
  }
}
