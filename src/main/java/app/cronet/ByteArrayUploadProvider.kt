/*
 * Supplies a fixed byte array as a Cronet upload body. An offset field makes each read continue
 * where the last one stopped, and rewind resets it to zero.
 */
package app.cronet

import java.nio.ByteBuffer
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataSink

public class ByteArrayUploadProvider(val content: ByteArray):UploadDataProvider() {
	var offset: Int = 0
	public override fun getLength(): Long { 
		return content.size.toLong()
	}
	public override fun read(uploadDataSink: UploadDataSink, byteBuffer: ByteBuffer): Unit { 
		// Copies only what fits in both the buffer and the unread tail. For example, 10 bytes left
		// with 4 bytes of buffer space copies 4.
		val len = Math.min(byteBuffer.remaining(), content.size - offset)
		byteBuffer.put(content, offset, len)
		offset += len
		uploadDataSink.onReadSucceeded(false)
	}
	public override fun rewind(uploadDataSink: UploadDataSink): Unit { 
		offset = 0
		uploadDataSink.onRewindSucceeded()
	}
}
