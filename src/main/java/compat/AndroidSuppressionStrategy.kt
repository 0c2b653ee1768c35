package compat

import suppression.SuppressionStrategy

/**
 * Uses [Throwable.addSuppressed] directly unless running on Android below SDK 19.
 */
open class AndroidSuppressionStrategy : SuppressionStrategy() {
    final override fun suppress(cause: Throwable, exception: Throwable) {
        val sdkInt = SdkVersionHolder.sdkInt
        // A null level means not on Android, so the direct call is used.
        if (sdkInt == null || sdkInt >= 19) {
            cause.addSuppressed(exception)
        }
        /* Before SDK 19, fall back to the reflective lookup of the parent class. */
        else {
            super.suppress(cause, exception)
        }
    }

    object SdkVersionHolder {
        /* Android SDK level, or null when not on Android or not positive. */
        @JvmField
        val sdkInt: Int? = try {
            // A missing class or field, or a non-Int value, gives null.
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (e: Throwable) {
            null
        }?.takeIf { it > 0 }
    }
}
