package app.common

import app.cronet.OutputSink
import java.io.OutputStream

/**
 * Discards the body (HEAD requests); the result is Unit.
 */
public class EmptyCollector : OutputSink<Unit>(object : OutputStream() {
	override fun write(b: Int) = Unit
}) {
	public override fun emptyValue(): Unit? = Unit
}
