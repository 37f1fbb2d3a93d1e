// Stand-in for the game (Minecraft): an image in memory, ABGR pixels.
package com.mojang.blaze3d.platform;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    public int getPixelRGBA(int x, int y) { return pixels[y * width + x]; }

    /**
     * Frees nothing here, unlike the game's image, which releases its native memory.
     */
    @Override
    public void close() {
    }
}
