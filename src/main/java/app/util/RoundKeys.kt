/*
 * Expands a key into a fixed schedule of 32 round keys at construction, then deciphers data block
 * by block with that schedule. k0 to k31 expose the schedule in the order the cipher uses it: even
 * indices serve the first half-round of a cycle and odd indices the second.
 */
package app.util

/**
 * The 32 round keys of the XTEA cipher that ConnectionConfig.encryptLegacy runs (16 cycles, two
 * half-rounds each) for a 16-byte key, and the matching decryption.
 */
class RoundKeys(key: ByteArray) {
	private val k = IntArray(32)

	init {
		// Reads the first 16 bytes as four big-endian words; a key shorter than 16 bytes throws
		// here.
		val words = IntArray(4) { i ->
			(key[4 * i].toInt() shl 24) or (key[4 * i + 1].toInt() and 0xff shl 16) or (key[4 * i + 2].toInt() and 0xff shl 8) or (key[4 * i + 3].toInt() and 0xff)
		}
		var sum = 0
		for (i in 0 until 16) {
			// Each half-round key adds the running sum to a key word. The word is chosen by the
			// sum's low two bits, or by bits 11 and 12 for the odd key, so no key work is left for
			// each round.
			k[2 * i] = sum + words[sum and 3]
			sum += DELTA
			k[2 * i + 1] = sum + words[(sum ushr 11) and 3]
		}
	}

	val k0 get() = k[0]
	val k1 get() = k[1]
	val k2 get() = k[2]
	val k3 get() = k[3]
	val k4 get() = k[4]
	val k5 get() = k[5]
	val k6 get() = k[6]
	val k7 get() = k[7]
	val k8 get() = k[8]
	val k9 get() = k[9]
	val k10 get() = k[10]
	val k11 get() = k[11]
	val k12 get() = k[12]
	val k13 get() = k[13]
	val k14 get() = k[14]
	val k15 get() = k[15]
	val k16 get() = k[16]
	val k17 get() = k[17]
	val k18 get() = k[18]
	val k19 get() = k[19]
	val k20 get() = k[20]
	val k21 get() = k[21]
	val k22 get() = k[22]
	val k23 get() = k[23]
	val k24 get() = k[24]
	val k25 get() = k[25]
	val k26 get() = k[26]
	val k27 get() = k[27]
	val k28 get() = k[28]
	val k29 get() = k[29]
	val k30 get() = k[30]
	val k31 get() = k[31]

	/** Deciphers 8-byte blocks and drops the zero padding; the text is UTF-8. */
	fun decrypt(data: ByteArray): String {
		// Bytes beyond a multiple of 8 are dropped, so a 13-byte input yields one block.
		val out = data.copyOf(data.size - data.size % 8)
		for (i in out.indices step 8) {
			var y = (out[i].toInt() shl 24) or (out[i + 1].toInt() and 0xff shl 16) or (out[i + 2].toInt() and 0xff shl 8) or (out[i + 3].toInt() and 0xff)
			var z = (out[i + 4].toInt() shl 24) or (out[i + 5].toInt() and 0xff shl 16) or (out[i + 6].toInt() and 0xff shl 8) or (out[i + 7].toInt() and 0xff)
			// Runs the cycles in reverse, undoing z and then y with the same round keys that
			// enciphering used.
			for (r in 15 downTo 0) {
				z -= ((y shl 4) xor (y ushr 5)) + y xor k[2 * r + 1]
				y -= ((z shl 4) xor (z ushr 5)) + z xor k[2 * r]
			}
			for (b in 0 until 4) {
				out[i + b] = (y shr (24 - 8 * b)).toByte()
				out[i + 4 + b] = (z shr (24 - 8 * b)).toByte()
			}
		}
		// Zero bytes at the end are trimmed after decoding, so plaintext that really ends in NUL
		// characters loses them too.
		return String(out, Charsets.UTF_8).trimEnd('\u0000')
	}

	companion object {
		private const val DELTA = -0x61c88647 // 0x9E3779B9
	}
}
