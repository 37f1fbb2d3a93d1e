// Stand-in for the game (Minecraft): GUI drawing; it records the textures it blits.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    public final List<ResourceLocation> blits = new ArrayList<>();

    public void flush() {
    }

    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v,
                     int uWidth, int vHeight, int texWidth, int texHeight) {
        blits.add(texture);
    }
}
