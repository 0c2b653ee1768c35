/*
 * Holds one set of server connection settings and stores it in app preferences in one of two
 * encrypted forms. On API 23 and up, save writes an AES/CBC string keyed from the Android
 * keystore. Below that it writes the salted block cipher output of encryptLegacy. load reads back
 * the newest form it can decrypt, falls back to older entries and finally to separate plain
 * settings, and caches the result in instance. Both encrypted forms go through toJson and come
 * back through fromJson.
 */
package app.util

import android.os.Build
import android.util.Base64
import android.util.Log
import app.common.exceptionReporter
import app.crypto.randomBytes
import com.ralralio.cotg.Cotg
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import org.json.JSONObject

class ConnectionConfig(
	val user: String?,
	val password: String?,
	val depot: String?,
	val url: String?,
	val isOps: Boolean,
	val auth: String?,
	val exp: Long) {
	
	constructor(): this(null, null, null, null, false, null, 0)
	constructor(serverUrl: String): this(null, null, null, serverUrl, false, null, 0)
	
	/**
	 * Cipher.init without parameters picks a fresh random IV, which is prepended so decrypt can
	 * split it off as the first 16 bytes; for example a 40 byte JSON pads to 48 bytes, giving 64
	 * bytes before Base64.
	 */
	fun encrypt(key: SecretKey): String {
		val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
		cipher.init(Cipher.ENCRYPT_MODE, key)
		val iv = cipher.iv
		val encrypted = cipher.doFinal(toJson().toByteArray(Charsets.UTF_8))
		return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
	}
	
	fun withExpiry(exp: Long) = ConnectionConfig(user, password, depot, url, isOps, auth, exp)
	
	// Pads the JSON to 8-byte blocks and enciphers each block in 32 rounds with keys derived from a random salt
	fun encryptLegacy(): String {
		val json = toJson()
		val salt = SecureRandom().randomBytes(16)
		val cipher = RoundKeys(salt)
		var input = json.toByteArray(Charsets.UTF_8)
		// m is the zero-byte padding needed to reach a multiple of 8: a 13 byte JSON gives m = 3
		// and a 16 byte buffer, while a 16 byte JSON gives m = 8 and is left unchanged.
		var m = 8 - input.size % 8
		if (m < 8) {
			val extended = ByteArray(input.size + m)
			input.copyInto(extended, 0, 0, input.size)
			input = extended
		}
		// Each 8 byte block is read as two big-endian ints y and z; the first byte's sign bits
		// fall out through shl 24, and the others are masked with 0xff.
		run {
			(input.indices step 8).forEach { i ->
				var y = (input[i].toInt() shl 24) or (input[i + 1].toInt() and 0xff shl 16) or (input[i + 2].toInt() and 0xff shl 8) or (input[i + 3].toInt() and 0xff)
				var z = (input[i + 4].toInt() shl 24) or (input[i + 5].toInt() and 0xff shl 16) or (input[i + 6].toInt() and 0xff shl 8) or (input[i + 7].toInt() and 0xff)
				// Additive operators bind tighter than infix xor, so each step adds (((z shl 4)
				// xor (z ushr 5)) + z) xor key to y; the halves alternate through k0 to k31, and
				// Int sums wrap modulo 2^32.
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k0
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k1
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k2
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k3
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k4
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k5
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k6
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k7
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k8
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k9
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k10
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k11
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k12
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k13
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k14
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k15
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k16
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k17
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k18
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k19
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k20
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k21
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k22
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k23
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k24
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k25
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k26
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k27
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k28
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k29
				y += ((z shl 4) xor (z ushr 5)) + z xor cipher.k30
				z += ((y shl 4) xor (y ushr 5)) + y xor cipher.k31
				input[i] = (y shr 24).toByte()
				input[i + 1] = (y shr 16).toByte()
				input[i + 2] = (y shr 8).toByte()
				input[i + 3] = y.toByte()
				input[i + 4] = (z shr 24).toByte()
				input[i + 5] = (z shr 16).toByte()
				input[i + 6] = (z shr 8).toByte()
				input[i + 7] = z.toByte()
			}
		}
		// The 16 byte salt leads the output, and decryptLegacy passes those same bytes to
		// RoundKeys.
		return Base64.encodeToString(salt + input, Base64.NO_WRAP)
	}
	
	/**
	 * JSONObject.put with a null value removes the key, so null fields are left out; isops is
	 * written only for a non-empty url and otherwise reads back as false.
	 */
	fun toJson(): String {
		return JSONObject().apply {
			put("url", url)
			if(!url.isNullOrEmpty()) {
				put("isops", isOps)
			}
			put("user", user)
			put("password", password)
			put("depot", depot)
			put("auth", auth)
			put("exp", exp)
		}.toString()
	}
	
	companion object ConnectionStore {
		var instance: ConnectionConfig? = null
		
		// Tries the keystore-protected entry, then the legacy encrypted entry, then the old plain settings
		fun load(): ConnectionConfig {
			var config = instance
			if(config == null) {
				val prefs = AppPrefs.get(Cotg.getInstance())
				config = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					prefs.getString("DepotConnection.store", null)?.let { enc ->
						var key: SecretKey? = null
						try {
							val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
								load(null)
							}
							val entry = keyStore.getEntry("UserLogin", null)
							if(entry is KeyStore.SecretKeyEntry) {
								key = entry.secretKey
							}
						} catch(ex: CancellationException) {
							throw ex
						} catch(ex: Throwable) {
							exceptionReporter?.invoke(ex)
							Log.w("KeyVault", ex.message ?: ex.javaClass.name)
						}
						// A keystore failure leaves key null and moves on to the legacy entry, but
						// a found key that cannot decrypt gives an empty ConnectionConfig, which
						// is non-null and stops the fallbacks.
						key?.let {
							decrypt(it, enc) ?: ConnectionConfig()
						}
					}
				} else {
					null
				}
				if(config == null) {
					config = prefs.getString("Connection.store", null)?.let { enc ->
						try {
							decryptLegacy(enc)
						} catch(ex: CancellationException) {
							throw ex
						} catch(ex: Throwable) {
							exceptionReporter?.invoke(ex)
							Log.w("UserProfile", ex.message ?: ex.javaClass.name)
							null
						}
					} ?: let {
						// The last resort builds a config from the separate plain settings, so
						// load never returns null even when every field is absent.
						val user = prefs.getString("RalralioUser.store", null)
						val password = prefs.getString("RalralioPassword.store", null)?.let { enc ->
							// Placeholder for the key of passwords stored by older versions
							val key = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
							val cipher = RoundKeys(key)
							val encryptedPassword = Base64.decode(enc, Base64.DEFAULT)
							cipher.decrypt(encryptedPassword)
						}
						val depot = prefs.getString("RalralioStoreId.store", null)
						val serverUrl = prefs.getString("RalralioServerUrl.store", null)
						ConnectionConfig(user, password, depot, serverUrl, false, null, 0)
					}
				}
				instance = config
			}
			return config
		}
		
		/**
		 * instance is set first; the old separate settings are always removed, and credentials are
		 * stored only when both user and password are non-null.
		 */
		fun save(config: ConnectionConfig) {
			instance = config
			val prefs = AppPrefs.get(Cotg.getInstance())
			with(prefs.edit()) {
				remove("RalralioUser.store")
				remove("RalralioPassword.store")
				remove("RalralioStoreId.store")
				remove("RalralioServerUrl.store")
				val conf = config
				if(conf.user != null && conf.password != null) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Dropping the legacy entry means a later keystore failure cannot make
						// load return older credentials from it.
						remove("Connection.store")
						putString("DepotConnection.store", config.encrypt(UserKeyGenerator.generateUserLoginKey()))
					} else {
						putString("Connection.store", config.encryptLegacy())
					}
				} else {
					// Without credentials both encrypted entries and the keystore key are removed;
					// a keystore error is only reported, so the preferences are still cleared.
					remove("Connection.store")
					remove("DepotConnection.store")
					try {
						KeyStore.getInstance("AndroidKeyStore").apply {
							load(null)
							deleteEntry("UserLogin")
						}
					} catch(ex: CancellationException) {
						throw ex
					} catch(ex: Throwable) {
						exceptionReporter?.invoke(ex)
						Log.w("KeyVault", ex.message ?: ex.javaClass.name)
					}
				}
				apply()
			}
		}
	
		/**
		 * Returns null when nothing follows the 16 byte salt; otherwise the rest is deciphered and
		 * parsed, and parse errors reach the caller.
		 */
		fun decryptLegacy(enc: String): ConnectionConfig? {
			val encdata = Base64.decode(enc, Base64.DEFAULT)
			if(encdata.size > 16) {
				val key = encdata.copyOf(16)
				val cipher = RoundKeys(key)
				val decrypted = cipher.decrypt(encdata.copyOfRange(16, encdata.size))
				return fromJson(decrypted)
			} else {
				return null
			}
		}
	
		/**
		 * Any failure other than cancellation, such as a wrong key or bad padding, is logged and
		 * gives null.
		 */
		fun decrypt(key: SecretKey, enc: String): ConnectionConfig? {
			try {
				val encdata = Base64.decode(enc, Base64.DEFAULT)
				if(encdata.size > 16) {
					val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
					cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(encdata, 0, 16))
					val decrypted = cipher.doFinal(encdata, 16, encdata.size - 16)
					return fromJson(String(decrypted))
				}
			} catch(ex: CancellationException) {
				throw ex
			} catch(ex: Throwable) {
				Log.w("UserProfile", ex.message ?: ex.javaClass.name)
			}
			return null
		}
	
		/**
		 * Absent keys give null strings, a false isOps and a zero exp.
		 */
		fun fromJson(json: String): ConnectionConfig {
			val data = JSONObject(json)
			return ConnectionConfig(getOptString("user", data), getOptString("password", data), getOptString("depot", data), getOptString("url", data), data.optBoolean("isops"), getOptString("auth", data), data.optLong("exp"))
		}
	
		fun getOptString(key: String, data: JSONObject): String? {
			val value = data.opt(key)
			if(value is String) {
				return value
			} else {
				return value?.toString()
			}
		}
	}
}
