// Stand-in for the game (Minecraft): textures by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation loc, AbstractTexture texture) {
        byPath.put(loc, texture);
    }

    public void release(ResourceLocation loc) {
        AbstractTexture t = byPath.remove(loc);
        if (t != null) t.releaseId();
    }

    public AbstractTexture getTexture(ResourceLocation loc) {
        // Unknown locations give null here; the game's loads a texture from resources instead.
        return byPath.get(loc);
    }
}
