/*
 * Declares only cancel, so any task type with a matching cancel method can implement it.
 */
package com.mivorio.dev27966.app211336;

/**
 * A running track-info lookup, as a screen keeps it: all it can do with it is cancel it.
 */
public interface InfoTaskBase {
    boolean cancel(boolean mayInterruptIfRunning);
}
