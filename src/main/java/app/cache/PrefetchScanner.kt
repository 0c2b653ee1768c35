/*
 * Scans HTML arriving in chunks for META elements that carry the COTGPREFETCH marker, collecting
 * the quoted URL of their CONTENT attribute into urls, and stops once </HEAD> is seen. Matching is
 * ASCII case-insensitive. Between calls, up to the last 1024 bytes are kept in buffer and placed
 * before the next chunk, so a tag split across chunks can still be found. Chunks must be passed to
 * scan in stream order.
 */
package app.cache

/**
 * Streaming state machine for scanning HTML response bytes for
 * <meta ... COTGPREFETCH ... content="..."> tags in the head element.
 */
class PrefetchScanner {
    /**
     * Patterns are upper case because indexOf upper-cases only the data bytes before comparing.
     */
    val prefetchTag = "COTGPREFETCH".toByteArray(Charsets.UTF_8)
    val contentTag = "CONTENT".toByteArray(Charsets.UTF_8)
    val headEndTag = "</HEAD>".toByteArray(Charsets.UTF_8)

    /**
     * This is a set because carried-over bytes are scanned again and the same tag may be matched
     * twice.
     */
    val urls = HashSet<String>()

    var headFound = false

    var matchedLength = 0
    var buffer = ByteArray(0)

    /**
     * Scans data for prefetch tags.
     * @return true if found </head> tag and scanning should stop.
     */
    fun scan(count: Int, data: ByteArray): Boolean {
        if (headFound) return true

        var data = data
        var partialLength = matchedLength
        var eof = count
        var ptr = 0

        // Example: with 1024 carried bytes and a 500-byte chunk, the chunk is appended after them
        // and the 1524-byte buffer is scanned from index 0.
        if (partialLength > 0) {
            if (buffer.size < count + partialLength) {
                val newBuffer = ByteArray(count + partialLength)
                System.arraycopy(buffer, 0, newBuffer, 0, partialLength)
                buffer = newBuffer
            }
            System.arraycopy(data, 0, buffer, partialLength, count)

            partialLength += count
            eof = partialLength
            data = buffer
        }

        while (true) {
            val tagIndex = PatternUtils.indexOf(data, ptr, eof, prefetchTag)
            if (tagIndex < 0) break

            // find the start of the enclosing element, which must be META
            var elementStart = tagIndex
            // Walks back from the marker to the nearest '<', which may lie before ptr.
            while (elementStart >= 0 && data[elementStart] != '<'.code.toByte()) {
                elementStart--
            }

            if (elementStart < 0 ||
                PatternUtils.toUpperAscii(data[elementStart + 1]) != 'M'.code.toByte() ||
                PatternUtils.toUpperAscii(data[elementStart + 2]) != 'E'.code.toByte() ||
                PatternUtils.toUpperAscii(data[elementStart + 3]) != 'T'.code.toByte() ||
                PatternUtils.toUpperAscii(data[elementStart + 4]) != 'A'.code.toByte()) {

                ptr = tagIndex + prefetchTag.size
                continue
            }

            var tagEnd = -1
            for (i in tagIndex + prefetchTag.size until eof) {
                if (data[i] == '>'.code.toByte()) {
                    tagEnd = i
                    break
                }
            }

            // Without a closing '>' the element is incomplete and is left for the carried tail.
            if (tagEnd < 0) {
                break // wait for next chunk
            }

            // find the CONTENT attribute within the tag
            val contentIndex = PatternUtils.indexOf(data, elementStart + 4, tagEnd, contentTag)

            // This also catches -1 when CONTENT is absent.
            if (contentIndex < elementStart) {
                ptr = tagEnd + 1
                continue
            }

            val quoteStart = PatternUtils.indexOf(data, contentIndex + contentTag.size, tagEnd, byteArrayOf('"'.code.toByte()))
            if (quoteStart > contentIndex) {
                val quoteEnd = PatternUtils.indexOf(data, quoteStart + 1, tagEnd, byteArrayOf('"'.code.toByte()))
                if (quoteEnd > quoteStart + 1) {
                    var url = String(data, quoteStart + 1, quoteEnd - quoteStart - 1, Charsets.UTF_8)
                    // A fragment is dropped and whitespace trimmed; empty results are not added.
                    val hash = url.indexOf('#')
                    if (hash >= 0) {
                        url = url.substring(0, hash)
                    }
                    url = url.trim()
                    if (url.length > 0) {
                        urls.add(url)
                    }
                }
            }

            ptr = tagEnd + 1
        }

        // Check for end of head
        val headEnd = PatternUtils.indexOf(data, ptr, eof, headEndTag)
        headFound = headEnd >= ptr

        if (!headFound) {
            // Keep the tail of the data to span chunk boundaries
            val matchedPartial = Math.min(eof, 1024)
            if (matchedPartial > matchedLength) {
                matchedLength = matchedPartial
                buffer = ByteArray(matchedPartial + eof)
            }
            System.arraycopy(data, eof - matchedLength, buffer, 0, matchedLength)
        }

        return headFound
    }

    object PatternUtils {
        fun toUpperAscii(c: Byte): Byte {
            var b = c
            if (b >= 'a'.code.toByte() && b <= 'z'.code.toByte()) {
                b = (b - 32).toByte()
            }
            return b
        }

        /**
         * Returns the first index in [ptr, end - pattern.size] where the upper-cased data equals
         * pattern, or -1; e.g. searching 'content=' for CONTENT from 0 returns 0.
         */
        fun indexOf(data: ByteArray, ptr: Int, end: Int, pattern: ByteArray): Int {
            val plen = pattern.size
            var i = ptr
            val len = end - plen + 1

            while (i < len) {
                var j = 0
                while (j < plen) {
                    val a = toUpperAscii(data[i + j])
                    val b = pattern[j]
                    if (a != b) break
                    j++
                }
                if (j == plen) return i
                i++
            }
            return -1
        }
    }
}
