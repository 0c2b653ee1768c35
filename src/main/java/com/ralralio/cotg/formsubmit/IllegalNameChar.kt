/*
 * Returns true for ASCII control characters, DEL, or a double quote.
 */
package com.ralralio.cotg.formsubmit

internal object IllegalNameChar : (Char) -> Boolean {
    override fun invoke(v: Char): Boolean {
        return (v in '\u0000'..'\u001f') || v == '\u007f' || v == '"'
    }
}
