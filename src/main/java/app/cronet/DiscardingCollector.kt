/*
 * Wraps a caller-supplied stream; its emptyValue is always Unit, so it carries no data.
 */
package app.cronet

import java.io.OutputStream

public class DiscardingCollector(outputStream: OutputStream):OutputSink<Unit>(outputStream) {
	public override fun emptyValue(): Unit? = Unit
}
