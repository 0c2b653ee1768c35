/*
 * Returns a pair's second element as String, throwing if it isn't one.
 */
package com.ralralio.cotg.formsubmit

internal object AttachSizeStringMapper : (Pair<*, *>) -> String {
    override fun invoke(v: Pair<*, *>): String = v.second as String
}
