/*
 * Turns a VectorLayer into a texture that the monitor renderer draws as one quad. redraw sizes an
 * off-screen TextureTarget to the layer's pixel size times a texel factor k and registers its
 * colour texture under a fixed location. It then draws each visible shape in list order under an
 * orthographic projection: lines and fills are batched into one quad buffer, and text first
 * flushes that batch and then goes through the vanilla font. Shapes are blended so the target
 * holds premultiplied colour, which the memoised render type composites with ONE,
 * ONE_MINUS_SRC_ALPHA. The texture exists from a non-empty redraw until close.
 */
package ru.rennonor.monitors.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import ru.rennonor.monitors.monitor.VectorLayer;

/**
 * Rasterises a vector layer into an off-screen framebuffer whose texture is then
 * drawn on the screen as a single quad.
 */
final class VectorRenderer {
    /**
     * Cap on the texel count of the target (2^23); texelsPerPixel lowers k to stay within it.
     */
    private static final int MAX_TEXELS = 8_388_608;

    /**
     * A separate font buffer, flushed after each text shape so the text lands in order with the
     * batched geometry.
     */
    private static final MultiBufferSource.BufferSource TEXT_BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(65536));

    /** Blending for the premultiplied-alpha framebuffer texture. */
    private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED =
            new RenderStateShard.TransparencyStateShard("rennonor_monitors_premultiplied", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    /**
     * One RenderType per texture location, built once and reused; it samples with blur and
     * mipmaps, matching the mip chain that redraw builds.
     */
    private static final Function<ResourceLocation, RenderType> RENDER_TYPE =
            Util.memoize(loc -> RenderType.create("rennonor_monitors_vector",
                    DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 256,
                    false, true, RenderType.CompositeState.builder()
                            .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader))
                            .setTextureState(new RenderStateShard.TextureStateShard(loc, true, true))
                            .setTransparencyState(PREMULTIPLIED)
                            .createCompositeState(false)));

    private final ResourceLocation loc;
    /**
     * Null until the first non-empty redraw and again after close; texture() reports the location
     * only while the target exists.
     */
    @Nullable
    private TextureTarget fbo;

    VectorRenderer(ResourceLocation loc) {
        this.loc = loc;
    }

    RenderType renderType() {
        return RENDER_TYPE.apply(loc);
    }

    @Nullable
    ResourceLocation texture() {
        return fbo != null ? loc : null;
    }

    /**
     * Releases the registered texture and the framebuffer; a second call does nothing.
     */
    void close() {
        if (fbo != null) {
            Minecraft.getInstance().getTextureManager().release(loc);
            fbo.destroyBuffers();
            fbo = null;
        }
    }

    /**
     * Picks the largest k from 4 down to 1 with pw·ph·k² no more than MAX_TEXELS, using long
     * arithmetic so the product cannot overflow; k never drops below 1, even when one texel per
     * pixel is over the cap. Example: 2048×1024 gives 33,554,432 at k = 4 and 18,874,368 at k = 3,
     * both over, and exactly 8,388,608 at k = 2, so k = 2.
     */
    static int texelsPerPixel(int pw, int ph) {
        int k = 4;
        while (k > 1 && (long) pw * ph * k * k > MAX_TEXELS) k--;
        return k;
    }

    void redraw(VectorLayer layer, int pw, int ph) {
        // An empty layer frees the texture, so texture() returns null and nothing is drawn.
        if (layer.isEmpty()) {
            close();
            return;
        }
        // a layer with its own coordinate space is rasterised at that size
        if (layer.spaceWidth() > 0 && layer.spaceHeight() > 0) {
            pw = layer.spaceWidth();
            ph = layer.spaceHeight();
        }
        int k = texelsPerPixel(pw, ph);
        int texW = pw * k, texH = ph * k;
        // The target is rebuilt only when its texel size changes; otherwise it is cleared and
        // reused.
        if (fbo == null || fbo.width != texW || fbo.height != texH) {
            close();
            fbo = new TextureTarget(texW, texH, false, Minecraft.ON_OSX);
            // Cleared to fully transparent, so unpainted texels add nothing under premultiplied
            // blending.
            fbo.setClearColor(0, 0, 0, 0);
            Minecraft.getInstance().getTextureManager()
                    .register(loc, new MonitorRenderCache.TargetTexture(fbo.getColorTextureId()));
        }

        Minecraft mc = Minecraft.getInstance();
        fbo.clear(Minecraft.ON_OSX);
        fbo.bindWrite(true);
        RenderSystem.backupProjectionMatrix();
        // The origin is at the bottom-left with one unit per texel, so shape coordinates scaled by
        // k address texels directly.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, texW, 0, texH, -1000, 1000), VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        GlStateManager._disableCull();
        // With depth testing off, later shapes paint over earlier ones in list order.
        RenderSystem.disableDepthTest();
        // restore the render state changed while drawing into the framebuffer
        try {
            drawShapes(mc.font, layer, k);
        } finally {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            GlStateManager._enableCull();
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            // Rebinding the main target sends later drawing back to the screen.
            mc.getMainRenderTarget().bindWrite(true);
        }

        // rebuild the mip chain once per redraw, not per frame
        GlStateManager._bindTexture(fbo.getColorTextureId());
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GlStateManager._bindTexture(0);
    }

    /** Straight-alpha colour blend; alpha accumulates as one-minus-source-alpha over. */
    private static void blend() {
        RenderSystem.enableBlend();
        // Over the cleared target this leaves colour multiplied by alpha: drawing colour r with
        // alpha a onto zero stores (r·a, a), which is why PREMULTIPLIED uses ONE as the source
        // factor.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    private static void drawShapes(Font font, VectorLayer layer, int k) {
        BufferBuilder bb = null;
        for (VectorLayer.Shape s : layer.shapes()) {
            int g = s.group();
            // Hidden groups and shapes with zero alpha are skipped before any buffer is begun.
            if (!layer.groupVisible(g) || s.argb() >>> 24 == 0) continue;
            float ox = layer.groupDx(g), oy = layer.groupDy(g);
            if (s.type() == VectorLayer.TEXT) {
                // Pending geometry is drawn first so the text lands above the shapes listed before
                // it.
                if (bb != null) {
                    flush(bb);
                    bb = null;
                }
                text(font, s, ox, oy, k);
                continue;
            }
            // Begun lazily; an unknown type can leave it empty, which flush allows because build
            // returns null when there are no vertices.
            if (bb == null) bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            float[] p = scaled(s.pts(), ox, oy, k);
            switch (s.type()) {
                case VectorLayer.SEGMENTS -> {
                    // separate line segments, two points each
                    for (int i = 0; i + 3 < p.length; i += 4) {
                        // Each pair of points is its own segment, and a trailing odd point is
                        // ignored.
                        segment(bb, p[i], p[i + 1], p[i + 2], p[i + 3], s.width() * k, s.argb());
                    }
                }
                case VectorLayer.PATH, VectorLayer.LOOP -> {
                    // connected polyline; type 2 is closed
                    for (int i = 0; i + 3 < p.length; i += 2) {
                        segment(bb, p[i], p[i + 1], p[i + 2], p[i + 3], s.width() * k, s.argb());
                    }
                    // Closing the outline needs at least three points. It starts at the last
                    // whole point, so an unpaired trailing value is left out as above.
                    if (s.type() == VectorLayer.LOOP && p.length >= 6) {
                        // Rounds the length down to an even count and then steps back one point;
                        // for example, 7 values give last = 4.
                        int last = p.length / 2 * 2 - 2;
                        segment(bb, p[last], p[last + 1], p[0], p[1], s.width() * k, s.argb());
                    }
                }
                case VectorLayer.FILL -> VectorFill.fill(bb, p, s.argb());
                default -> { }
            }
        }
        if (bb != null) flush(bb);
    }

    private static void flush(BufferBuilder bb) {
        MeshData mesh = bb.build();
        if (mesh == null) return;
        blend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferUploader.drawWithShader(mesh);
    }

    /**
     * Adds the group offset and then applies the texel factor, so point (10, 5) with offset (2, 0)
     * and k = 3 becomes (36, 15); with an odd count the last slot stays 0.
     */
    private static float[] scaled(float[] pts, float ox, float oy, int k) {
        float[] p = new float[pts.length];
        for (int i = 0; i + 1 < pts.length; i += 2) {
            p[i] = (pts[i] + ox) * k;
            p[i + 1] = (pts[i + 1] + oy) * k;
        }
        return p;
    }

    /** Anti-aliased stroke as a 3x3 quad grid: an opaque core surrounded by a
     * half-pixel fringe that fades to zero alpha. */
    static void segment(BufferBuilder bb, float x0, float y0, float x1, float y1, float w, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float ux = 1, uy = 0;
        // A zero-length segment falls back to the +x direction, so a dot still draws as a square.
        if (len > 0.0001f) {
            ux = dx / len;
            uy = dy / len;
        }
        // n is u turned a quarter turn, pointing across the stroke.
        float nx = -uy, ny = ux;
        int alpha = argb >>> 24;
        float hc, ho;
        // The fringe is one unit wide and centred on the stroke edge; for w = 3 the core runs ±1
        // across, the outer edge ±2, and both reach past the ends by the same amounts.
        if (w >= 1) {
            hc = w / 2 - 0.5f;
            ho = w / 2 + 0.5f;
        } else {
            // Below one unit the core collapses to a line and the coverage scales alpha; for
            // example w = 0.5 with alpha 255 gives 128.
            hc = 0;
            ho = 1;
            // hairlines: fold the coverage into the alpha channel
            alpha = Math.round(alpha * w);
            if (alpha == 0) return;
        }
        // Grid lines along and across the stroke; cells of zero size, such as the middle column
        // when hc is 0, are skipped.
        float[] along = {-ho, -hc, len + hc, len + ho};
        float[] across = {-ho, -hc, hc, ho};
        int rgb = argb & 0xFFFFFF;
        for (int i = 0; i < 3; i++) {
            if (along[i + 1] - along[i] <= 0) continue;
            for (int j = 0; j < 3; j++) {
                if (across[j + 1] - across[j] <= 0) continue;
                int[] ii = {i, i, i + 1, i + 1};
                int[] jj = {j, j + 1, j + 1, j};
                for (int v = 0; v < 4; v++) {
                    int ia = ii[v], ja = jj[v];
                    // Only the core corners carry the stroke alpha, and the outer corners have
                    // zero alpha, so interpolation fades the fringe.
                    boolean inner = ia >= 1 && ia <= 2 && ja >= 1 && ja <= 2;
                    float px = x0 + ux * along[ia] + nx * across[ja];
                    float py = y0 + uy * along[ia] + ny * across[ja];
                    bb.addVertex(px, py, 0).setColor(inner ? (alpha << 24) | rgb : rgb);
                }
            }
        }
    }

    /** Draws text with the vanilla font, scaled so its line height equals the shape's width in texels. */
    private static void text(Font font, VectorLayer.Shape s, float ox, float oy, int k) {
        // Font treats a colour whose top six alpha bits are clear as opaque, so alpha under 4
        // would otherwise draw fully visible.
        if (s.argb() >>> 24 < 4) return; // skip nearly transparent text
        // Example: width 2, k = 3 and a line height of 9 give em = 2/3.
        float em = s.width() * k / font.lineHeight;
        float tw = font.width(s.text()) * em;
        // Anchor point plus group offset, in texels.
        float x = (s.pts()[0] + ox) * k, y = (s.pts()[1] + oy) * k - 3.5f * em;
        if (s.align() == VectorLayer.ALIGN_CENTER) x -= tw / 2;
        else if (s.align() == VectorLayer.ALIGN_RIGHT) x -= tw;
        Matrix4f m = new Matrix4f().translation(x, y, 0).scale(em, em, 1);
        font.drawInBatch(s.text(), 0, 0, s.argb(), false, m, TEXT_BUFFERS,
                Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        // Flushed at once so any following geometry draws after this text.
        TEXT_BUFFERS.endBatch();
    }
}
