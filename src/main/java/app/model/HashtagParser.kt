/*
 * Finds a trailing hashtag (whitespace, then # or ＃, then non-space characters up to the end of
 * the trimmed title) and strips or splits it off.
 */
package app.model

import java.util.regex.Pattern

object HashtagParser {
    // hashtag is: (whitespace)(#/＃)(word or other char, not whitespace)(goes to end of line)

    val hashtagPattern = Pattern.compile("\\s+(?:[#＃])\\S+$")

    /**
     * Whitespace is required before the mark, so a title that is only '#tag' has no hashtag.
     */
    fun hasHashtag(title: String) = hashtagPattern.matcher(title.trim()).find()

    fun stripHashtag(title: String): String {
        var clipped = title.trim()
        val matcher = hashtagPattern.matcher(clipped)
        if (matcher.find()) {
            clipped = clipped.substring(0, matcher.start())
        }
        return clipped
    }

    fun splitHashtag(title: String): Pair<String, String?> {
        val clipped = title.trim()
        val matcher = hashtagPattern.matcher(clipped)

        val pair: Pair<String, String?> = if (matcher.find()) {
            val clippedEnd = matcher.start()
            val newTitle = clipped.substring(0, clippedEnd)
            // The match starts at the whitespace, so it is trimmed before the mark is dropped;
            // 'Trip #work' gives ('Trip', 'work').
            val hashtag = clipped.substring(clippedEnd).trim().substring(1)
            Pair(newTitle, hashtag)
        } else {
            Pair(clipped, null)
        }

        return pair
    }
}
