// Stand-in for the game (Minecraft): a texture with a GL id.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture {
    protected int id = -1;

    public int getId() {
        if (id == -1) id = RenderSystem.genTextureId(this);
        return id;
    }

    public void setFilter(boolean blur, boolean mipmap) {
    }

    public void releaseId() {
        id = -1;
    }

    public abstract void load(ResourceManager resourceManager);
}
