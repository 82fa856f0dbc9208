/*
 * Holds the largest bitmap size as two mutable statics shared by the whole process; the private
 * constructor keeps the class from being instantiated.
 */
package com.mivorio.dev27966.app211336;

/**
 * The largest bitmap the GPU takes, as sampled once by MaxTextureSizeLinearLayout from a
 * hardware-accelerated canvas. Until then both hold 2048, the size every device supports.
 */
final class TextureLimits {
    static int maxWidth = 2048;
    static int maxHeight = 2048;

    private TextureLimits() {
    }
}
