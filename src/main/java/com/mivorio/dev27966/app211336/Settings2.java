/*
 * Holds one instance, created when Holder is first initialized. The private constructor prevents
 * other instances.
 */
package com.mivorio.dev27966.app211336;

public final class Settings2 {
    private Settings2() {}

    static final class Holder {
        public static final Settings2 INSTANCE = new Settings2();
    }
}
