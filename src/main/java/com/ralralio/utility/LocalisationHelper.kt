/*
 * Fills the %s in a URL template with the device language code if a HEAD request there answers
 * 200, and otherwise uses "en". A URL without %s is returned unchanged.
 */
package com.ralralio.utility

import android.content.Context
import com.ralralio.cotg.Cotg
import com.ralralio.utility.http.HttpClient
import com.objectiflune.captureonthego.R

object LocalisationHelper {
    suspend fun getLocalizedUrl(originalUrl: String): String {
        if (!originalUrl.contains("%s")) return originalUrl
        val context: Context = Cotg.getInstance()
        val languageCode = context.getString(R.string.language_code)
        if (languageCode != "en") {
            try {
                val localizedUrl = String.format(originalUrl, languageCode)
                val client = HttpClient.getClient(context)
                client.head(localizedUrl).use { response ->
                    if (response.statusCode == 200) {
                        return localizedUrl
                    }
                }
            } catch (e: Exception) {
                // Localized URL not available, fall through to English
            }
        }
        // Also reached when the language is already "en", when the status is not 200, or when the
        // request or formatting throws.
        return String.format(originalUrl, "en")
    }
}
