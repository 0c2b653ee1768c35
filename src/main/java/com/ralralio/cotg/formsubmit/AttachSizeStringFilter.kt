/*
 * Returns true for pairs whose second element is a String.
 */
package com.ralralio.cotg.formsubmit

internal object AttachSizeStringFilter : (Pair<*, *>) -> Boolean {
    override fun invoke(v: Pair<*, *>): Boolean = v.second is String
}
