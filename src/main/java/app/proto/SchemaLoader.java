/*
 * Its static initializer tries to create protobuf's NewInstanceSchemaFull reflectively, ignoring
 * any exception, then constructs a plain InstanceSchema; DEFAULT is zero.
 */
package app.proto;

public final class SchemaLoader {
    public static final int DEFAULT;

    static {
        DEFAULT = 0;
        try {
            InstanceSchema schema = (InstanceSchema) Class.forName("com.google.protobuf.NewInstanceSchemaFull").getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (Exception unused) {
        }
        new InstanceSchema();
    }
}
