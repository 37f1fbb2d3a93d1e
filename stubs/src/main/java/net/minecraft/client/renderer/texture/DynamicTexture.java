// Stand-in for the game (Minecraft): a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture implements AutoCloseable {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean clear) {
        pixels = new NativeImage(width, height, clear);
    }

    public NativeImage getPixels() { return pixels; }

    /**
     * Only gets an id; the game's upload also sends the pixels.
     */
    public void upload() {
        getId();
    }

    @Override
    public void load(ResourceManager resourceManager) {
    }

    @Override
    public void close() {
        pixels = null;
        releaseId();
    }
}
