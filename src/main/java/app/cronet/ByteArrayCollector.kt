/*
 * Collects written bytes in an in-memory stream; emptyValue returns a copy of everything written
 * so far.
 */
package app.cronet

import java.io.ByteArrayOutputStream

public class ByteArrayCollector private constructor(val buffer: ByteArrayOutputStream):OutputSink<ByteArray>(buffer) {
	public constructor() : this(ByteArrayOutputStream())
	public override fun emptyValue(): ByteArray? = buffer.toByteArray()
}
