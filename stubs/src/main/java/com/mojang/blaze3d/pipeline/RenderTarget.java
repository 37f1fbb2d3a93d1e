// Stand-in for the game (Minecraft): a framebuffer; it remembers only its size and that it is bound.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;

public class RenderTarget {
    public int width;
    public int height;
    private final int colorTextureId = RenderSystem.genTextureId(null);

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float r, float g, float b, float a) {
    }

    public void clear(boolean onOsx) {
    }

    public void bindWrite(boolean setViewport) {
        RenderSystem.target = this;
    }

    public int getColorTextureId() { return colorTextureId; }

    public void destroyBuffers() {
    }
}
