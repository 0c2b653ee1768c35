/*
 * Returns an ASCII-folded copy: NFKD decomposition splits accented letters into a base letter plus
 * combining marks, which are removed. Listed special letters then become ss, ae, oe, o, d or ue.
 * An empty string is returned unchanged.
 */
package app.util

import java.text.Normalizer

/***
 * Strips diacritics and folds some special letters to plain Latin ones.
 */
fun String.foldToAscii() = when {
    isNotEmpty() -> {
        Normalizer.normalize(this, Normalizer.Form.NFKD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace("\u017f\u017f|\u017fs|\u1e9e|\u00df".toRegex(), "ss")
            .replace("[\u00c6\u00e6]".toRegex(), "ae")
            .replace("[\u0152\u0153]".toRegex(), "oe")
            .replace("[\u00f8\u00d8]".toRegex(), "o")
            .replace("[\u00f0\u0111\u0256\u00d0\u0110\u0189]".toRegex(), "d")
            .replace("\u1d6b", "ue")
    }
    else -> this
}
