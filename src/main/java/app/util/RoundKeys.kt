package app.util

/**
 * XTEA round keys of a 16-byte key (four big-endian ints): k(2i) = sum(i) + key[sum(i) & 3],
 * k(2i+1) = sum(i+1) + key[(sum(i+1) ushr 11) & 3]. ConnectionConfig.encryptLegacy runs the rounds
 * forwards; [decrypt] runs them backwards.
 */
class RoundKeys(key: ByteArray) {
	private val k = IntArray(32).also { keys ->
		val w = IntArray(4) { i -> (key[4 * i].toInt() shl 24) or (key[4 * i + 1].toInt() and 0xff shl 16) or (key[4 * i + 2].toInt() and 0xff shl 8) or (key[4 * i + 3].toInt() and 0xff) }
		var sum = 0
		for (i in 0 until 16) {
			keys[2 * i] = sum + w[sum and 3]
			sum += -0x61c88647
			keys[2 * i + 1] = sum + w[(sum ushr 11) and 3]
		}
	}
	val k0: Int = k[0]
	val k1: Int = k[1]
	val k2: Int = k[2]
	val k3: Int = k[3]
	val k4: Int = k[4]
	val k5: Int = k[5]
	val k6: Int = k[6]
	val k7: Int = k[7]
	val k8: Int = k[8]
	val k9: Int = k[9]
	val k10: Int = k[10]
	val k11: Int = k[11]
	val k12: Int = k[12]
	val k13: Int = k[13]
	val k14: Int = k[14]
	val k15: Int = k[15]
	val k16: Int = k[16]
	val k17: Int = k[17]
	val k18: Int = k[18]
	val k19: Int = k[19]
	val k20: Int = k[20]
	val k21: Int = k[21]
	val k22: Int = k[22]
	val k23: Int = k[23]
	val k24: Int = k[24]
	val k25: Int = k[25]
	val k26: Int = k[26]
	val k27: Int = k[27]
	val k28: Int = k[28]
	val k29: Int = k[29]
	val k30: Int = k[30]
	val k31: Int = k[31]

	/** Deciphers 8-byte blocks and drops the zero padding. */
	fun decrypt(data: ByteArray): String {
		val out = data.copyOf()
		for (i in 0 until out.size - 7 step 8) {
			var y = (out[i].toInt() shl 24) or (out[i + 1].toInt() and 0xff shl 16) or (out[i + 2].toInt() and 0xff shl 8) or (out[i + 3].toInt() and 0xff)
			var z = (out[i + 4].toInt() shl 24) or (out[i + 5].toInt() and 0xff shl 16) or (out[i + 6].toInt() and 0xff shl 8) or (out[i + 7].toInt() and 0xff)
			for (r in 15 downTo 0) {
				z -= ((y shl 4) xor (y ushr 5)) + y xor k[2 * r + 1]
				y -= ((z shl 4) xor (z ushr 5)) + z xor k[2 * r]
			}
			for (j in 0 until 4) {
				out[i + j] = (y shr (24 - 8 * j)).toByte()
				out[i + 4 + j] = (z shr (24 - 8 * j)).toByte()
			}
		}
		return String(out, Charsets.UTF_8).trimEnd('\u0000')
	}
}
