/*
 * An empty final class with no fields, methods or explicit constructor.
 */
package com.mivorio.dev27966.app211336;

public final class UnusedPlaceholder {
}
