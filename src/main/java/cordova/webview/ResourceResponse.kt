/*
 * Bundles an opened resource's stream, channel, MIME type, length and descriptor; close shuts the
 * stream and then the channel, skipping any that are null.
 */
package cordova.webview

import android.content.res.AssetFileDescriptor
import android.net.Uri
import java.io.Closeable
import java.io.InputStream
import java.nio.channels.FileChannel
import java.nio.channels.ReadableByteChannel

class ResourceResponse(
  uri: Uri,
  val stream: InputStream?,
  channel: FileChannel?,
  val mimeType: String,
  val length: Long,
  val descriptor: AssetFileDescriptor?

) : Closeable {
  /**
   * Typed as read-only, though it is built from a FileChannel.
   */
  val channel: ReadableByteChannel?

  init {
    this.channel = channel
  }


  override fun close() {
    stream?.close()
    channel?.close()
  }

}
