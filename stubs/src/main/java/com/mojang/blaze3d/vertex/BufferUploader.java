// Stand-in for the game (Minecraft): "draws" a mesh by recording it with the render state of the moment.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

public final class BufferUploader {
    /** One drawn batch: a shader or render type, its texture (an id or a location), the bound target, vertices. */
    public record Batch(Object type, Object texture, RenderTarget target, List<MeshData.Vertex> vertices) {}

    public static final List<Batch> DRAWN = new ArrayList<>();

    public static void drawWithShader(MeshData mesh) {
        DRAWN.add(new Batch(RenderSystem.shader, RenderSystem.shaderTexture, RenderSystem.target, mesh.vertices()));
    }
}
