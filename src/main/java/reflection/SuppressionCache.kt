/*
 * Holds a shared all-null CachedMethods constant and a mutable slot, initially null, for a triple
 * of reflective methods.
 */
package reflection

import java.lang.reflect.Method

object SuppressionCache {
    @JvmField
    val emptyMethods = CachedMethods(null, null, null)

    @JvmField
    var cached: CachedMethods? = null

    class CachedMethods(
        @JvmField val primaryMethod: Method?,
        @JvmField val secondaryMethod: Method?,
        @JvmField val tertiaryMethod: Method?
    )
}
