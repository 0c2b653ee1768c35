/*
 * Exposes the libcore Memory class object; NONE is a constant zero.
 */
package app.proto;

import libcore.io.Memory;

public final class MemoryHelper {
    public static final int NONE;

    static {
        NONE = 0;
        Class<Memory> memoryClass = Memory.class;
    }

    public static Class getMemoryClass() {
        return Memory.class;
    }
}
