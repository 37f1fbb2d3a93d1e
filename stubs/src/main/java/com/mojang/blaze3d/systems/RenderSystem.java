// Stand-in for the game (Minecraft): render state; it draws nothing, but keeps what later draws record.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    public static RenderTarget target;
    public static ShaderInstance shader;
    public static int shaderTexture;
    private static final Map<Integer, AbstractTexture> TEXTURES = new HashMap<>();
    private static int nextTextureId = 1;
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};

    /** A new texture id; {@code owner} is the texture that holds it, for reading it back. */
    public static int genTextureId(AbstractTexture owner) {
        TEXTURES.put(nextTextureId, owner);
        return nextTextureId++;
    }

    public static AbstractTexture texture(int id) { return TEXTURES.get(id); }

    /**
     * The blend and depth calls set no state here, unlike the game's, which change OpenGL state.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor a, GlStateManager.DestFactor b,
                                         GlStateManager.SourceFactor c, GlStateManager.DestFactor d) {
    }

    public static void backupProjectionMatrix() {
    }

    public static void restoreProjectionMatrix() {
    }

    /**
     * The matrix is ignored here; the game keeps it as the projection for later draws.
     */
    public static void setProjectionMatrix(Matrix4f m, VertexSorting sorting) {
    }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }

    public static void applyModelViewMatrix() {
    }

    public static void disableDepthTest() {
    }

    public static void enableDepthTest() {
    }

    public static void clearColor(float r, float g, float b, float a) {
    }

    public static void clear(int mask, boolean onOsx) {
    }

    public static void enableScissor(int x, int y, int w, int h) {
    }

    public static void disableScissor() {
    }

    public static float[] getShaderColor() { return SHADER_COLOR; }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static void setShader(Supplier<ShaderInstance> s) { shader = s.get(); }

    /**
     * Keeps one id whatever the unit, unlike the game, which holds a texture for each unit.
     */
    public static void setShaderTexture(int unit, int id) { shaderTexture = id; }
}
