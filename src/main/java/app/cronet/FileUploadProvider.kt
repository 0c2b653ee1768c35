/*
 * Streams a file as a Cronet upload body through a FileChannel opened when the object is
 * constructed. The channel's own position carries progress from one read to the next. Closing the
 * provider also closes the file stream.
 */
package app.cronet

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataSink

public class FileUploadProvider(file: File):UploadDataProvider() {
	val fileStream = FileInputStream(file)
	val fileChannel: FileChannel = fileStream.getChannel()
	public override fun close(): Unit { 
		super.close()
		fileStream.close()
	}
	public override fun getLength(): Long { 
		return fileChannel.size()
	}
	public override fun read(uploadDataSink: UploadDataSink, byteBuffer: ByteBuffer): Unit { 
		// Fills the buffer up to its remaining space and advances the channel position by the
		// bytes read.
		fileChannel.read(byteBuffer)
		uploadDataSink.onReadSucceeded(false)
	}
	public override fun rewind(uploadDataSink: UploadDataSink): Unit { 
		try {
			// Resetting the position to zero makes the next read start from the beginning of the
			// file. Any failure is reported through onRewindError instead of being thrown.
			fileChannel.position(0)
			uploadDataSink.onRewindSucceeded()
		} catch (e: Exception) {
			uploadDataSink.onRewindError(e)
		}
	}
}
