// Stand-in for the game (Minecraft): GL state calls, which change no picture.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    public static void _disableCull() {
    }

    public static void _enableCull() {
    }

    public static void _bindTexture(int id) {
    }

    public enum SourceFactor {
        ONE, SRC_ALPHA
    }

    public enum DestFactor {
        ONE_MINUS_SRC_ALPHA
    }
}
