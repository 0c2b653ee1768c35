/*
 * Writes a download to a file through FileReceiver while counting the bytes written. It reports
 * the count and the total to a callback, throttled by uptime to at most once per 500 ms.
 */
package app.cronet

import android.os.SystemClock
import com.ralralio.utility.http.FileReceiver
import java.io.File
import java.nio.ByteBuffer

public class ProgressFileReceiver(file: File, val progressCallback: (Long, Long) -> Unit, private var totalBytes: Long):FileReceiver(file) {
	var bytesWritten: Long = 0
	var lastReportTime: Long = 0
	val reportIntervalMillis: Int = 500
	public override fun setTotalBytes(bytes: Long): Unit { 
		totalBytes = bytes
	}
	public override fun write(buffer: ByteBuffer): Unit { 
		val pos = buffer.position()
		super.write(buffer)
		// Measures the bytes taken by the difference in the buffer's position before and after the
		// parent write.
		bytesWritten += buffer.position() - pos
		if (state.first == 0) {
			val now = SystemClock.uptimeMillis()
			// Report progress at most once per interval
			if (lastReportTime + reportIntervalMillis <= now) {
				// For example, a report at 1000 ms holds back further reports until uptime reaches
				// 1500 ms.
				lastReportTime = now
				progressCallback(bytesWritten, totalBytes)
			}
		}
	}
}
