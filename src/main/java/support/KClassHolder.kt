package support

/**
 * Holds the Java class of a class or interface.
 */
public interface KClassHolder {
    /**
     * ClassReferenceImpl bases its equality and hash code on this value alone.
     */
    public val jClass: Class<*>
}
