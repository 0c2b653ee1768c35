package support

/**
 * Minimal implementation of [KClassHolder].
 *
 * @param jClass the Java class to wrap.
 */
public class ClassReferenceImpl(override val jClass: Class<*>) : KClassHolder {
    /**
     * Equal exactly when both wrap the same Java class, matching hashCode below.
     */
    override fun equals(other: Any?): Boolean = other is ClassReferenceImpl && jClass == other.jClass
    override fun hashCode(): Int = jClass.hashCode()
    override fun toString(): String = "$jClass (Kotlin reflection is not available)"
}
