/*
 * Holds one instance, created when Holder is first initialized. The private constructor prevents
 * other instances.
 */
package com.mivorio.dev27966.app211336;

public final class Registry {
    private Registry() {}

    static final class Holder {
        public static final Registry INSTANCE = new Registry();
    }
}
