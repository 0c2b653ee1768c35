/*
 * Robolectric tests for stored connection settings and time specs. The first two write a
 * ConnectionConfig through save or through raw preferences, clear the cached instance and check
 * that load reads back the same JSON, including entries stored under older keys. The last test
 * parses three specs and checks exact times and next occurrences in UTC, plus an error for text
 * that is not a spec.
 */
package app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SharedHelpersTest {
    /**
     * The key store provider is installed when the application is fetched, before any test saves
     * encrypted data.
     */
    private val app = RuntimeEnvironment.getApplication().also { keystore.AndroidKeyStoreProvider.install() }

    @Test
    fun connectionConfigSurvivesSaveAndLoadEncrypted() {
        val saved = ConnectionConfig("ann", "s3cret", "depot1", "https://localhost/", true, "tok", 42L)
        ConnectionConfig.save(saved)
        val stored = AppPrefs.get(app).getString("DepotConnection.store", null)!!
        // The stored text must not show the password in plain form.
        assert(!stored.contains("s3cret"))
        // Clearing the cached instance makes load read from preferences instead of returning the
        // saved object.
        ConnectionConfig.instance = null
        val loaded = ConnectionConfig.load()
        assertEquals(saved.toJson(), loaded.toJson())

        // logging out clears the stored entry
        ConnectionConfig.save(ConnectionConfig())
        ConnectionConfig.instance = null
        assertNull(ConnectionConfig.load().user)
    }

    @Test
    fun legacyEncryptionRoundTripsAndOldPlainPrefsMigrate() {
        val cfg = ConnectionConfig("bob", "pw", null, "https://localhost/", false, null, 7L)
        val enc = cfg.encryptLegacy()
        assertEquals(cfg.toJson(), ConnectionConfig.decryptLegacy(enc)!!.toJson())

        ConnectionConfig.instance = null
        // Only the older key holds data here, so load has to read the legacy-encrypted entry.
        AppPrefs.get(app).edit().clear().putString("Connection.store", enc).apply()
        assertEquals("bob", ConnectionConfig.load().user)

        ConnectionConfig.instance = null
        // A plain user and store id kept under separate older keys must map onto user and depot.
        AppPrefs.get(app).edit().clear().putString("RalralioUser.store", "carl").putString("RalralioStoreId.store", "d9").apply()
        val old = ConnectionConfig.load()
        assertEquals("carl", old.user)
        assertEquals("d9", old.depot)
    }

    @Test
    fun timeSpecParsesAndFindsTheNextTime() {
        val utc = TimeZone.getTimeZone("UTC")
        // Specs are split on whitespace, runs of spaces included; the three are a full date-time,
        // a daily time and a monthly day with a time.
        val specs = TimeSpec.parse("2030-05-04T10:30Z  T08:00Z --01T00:00Z")
        assertEquals(3, specs.size)
        val exact = Calendar.getInstance(utc).apply { clear(); set(2030, 4, 4, 10, 30) }.timeInMillis
        assertEquals(exact, specs[0].toMillis())
        // A repeating spec has no single instant, so toMillis gives null.
        assertNull(specs[1].toMillis())

        val now = Calendar.getInstance(utc).apply { clear(); set(2026, 0, 15, 9, 0) }.timeInMillis
        // 08:00 today has passed, so tomorrow
        assertEquals(Calendar.getInstance(utc).apply { clear(); set(2026, 0, 16, 8, 0) }.timeInMillis, specs[1].nextAfter(now))
        // day 1 of the month has passed, so next month
        assertEquals(Calendar.getInstance(utc).apply { clear(); set(2026, 1, 1, 0, 0) }.timeInMillis, specs[2].nextAfter(now))
        // a fixed date in the past has no next time
        assertNull(TimeSpec.parse("2020-01-01T00:00Z")[0].nextAfter(now))
        // Text that is not a spec must throw IllegalArgumentException; if it does not, the next
        // line fails the test.
        try {
            TimeSpec.parse("tomorrow")
            throw AssertionError("no error")
        } catch (e: IllegalArgumentException) {
        }
    }
}
