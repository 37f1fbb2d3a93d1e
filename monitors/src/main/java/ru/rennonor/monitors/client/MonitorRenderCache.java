package ru.rennonor.monitors.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

import ru.rennonor.monitors.MonitorsMod;
import ru.rennonor.monitors.compat.ModPresence;
import ru.rennonor.monitors.compat.vista.VistaFeedVideo;
import ru.rennonor.monitors.monitor.MonitorBlockEntity;
import ru.rennonor.monitors.monitor.ScreenBuffer;

/**
 * Client-side texture cache of one monitor.
 *
 * <p>Pixels and text are rendered into an offscreen {@link TextureTarget} and
 * kept across frames; the vector layer has its own texture.</p>
 *
 * <p>The overlay redraw is split into bands of scanlines so that only changed
 * rows are redrawn. A resize or palette change redraws everything.</p>
 *
 * <p>Monitors with changes are queued in {@link #PENDING} and updated at the
 * start of the next frame.</p>
 */
@EventBusSubscriber(modid = MonitorsMod.MODID, value = Dist.CLIENT)
public final class MonitorRenderCache {

    /** Overlay texels per screen pixel along each axis. */
    static final int K = 2;

    private static int nextId;

    private final MonitorBlockEntity be;
    private final ResourceLocation overlayLoc;

    @Nullable
    private TextureTarget overlay;

    /** The pixel image as a plain {@link DynamicTexture}, drawn into the overlay. */
    @Nullable
    private DynamicTexture pixTex;
    private boolean pixAny;

    /** {@code true} when any cell has a non-default background or a visible character. */
    private boolean textAny;

    /** The vector layer of the monitor, rendered into its own texture. */
    private final VectorRenderer vector;

    /**
     * Lazily created Vista feed video; held as {@link Object} so the Vista class is
     * only touched when that mod is present.
     */
    @Nullable
    private Object vistaVideo;

    private MonitorRenderCache(MonitorBlockEntity be) {
        this.be = be;
        int id = nextId++;
        // Ids are never reused, so the overlay and vector textures of two caches never share a
        // location.
        this.overlayLoc = ResourceLocation.fromNamespaceAndPath(MonitorsMod.MODID, "dynamic/monitor_" + id);
        this.vector = new VectorRenderer(
                ResourceLocation.fromNamespaceAndPath(MonitorsMod.MODID, "dynamic/monitor_vector_" + id));
    }

    public static MonitorRenderCache of(MonitorBlockEntity be) {
        // The cache lives on the block entity, so one monitor always gets the same instance until
        // release.
        if (be.renderCache instanceof MonitorRenderCache c) {
            return c;
        }
        MonitorRenderCache created = new MonitorRenderCache(be);
        be.renderCache = created;
        return created;
    }

    public static void release(MonitorBlockEntity be) {
        if (be.renderCache instanceof MonitorRenderCache c) {
            c.close();
        }
        be.renderCache = null;
    }

    /**
     * Leaving the queue first keeps a pending update from running on textures that are about to be
     * freed.
     */
    private void close() {
        PENDING.remove(this);
        if (pixTex != null) {
            pixTex.close();
            pixTex = null;
        }
        if (overlay != null) {
            // TargetTexture.releaseId only forgets the id; destroyBuffers is what frees the GL
            // texture.
            Minecraft.getInstance().getTextureManager().release(overlayLoc);
            overlay.destroyBuffers();
            overlay = null;
        }
        this.vector.close();
        this.vistaVideo = null;
    }

    /**
     * The frame of the given Vista feed as a texture, or null when Vista is not present
     * or the feed has no frame.
     */
    @Nullable
    ResourceLocation video(Level level, UUID feed, int w, int h) {
        if (!ModPresence.VISTA) {
            return null;
        }
        // The instanceof test also covers the first call, when the field is still null.
        if (!(vistaVideo instanceof VistaFeedVideo)) {
            vistaVideo = new VistaFeedVideo();
        }
        return ((VistaFeedVideo) vistaVideo).frame(level, feed, w, h);
    }

    // ---------------------------------------------------------------- state

    void requestUpdate() {
        // Monitors without client changes are never queued.
        if (be.clientBuffer().hasClientChanges()) {
            PENDING.add(this);
        }
    }

    /** The overlay texture, or null if there is nothing to draw in front of the screen. */
    @Nullable
    ResourceLocation overlayTexture() {
        return overlay != null && (pixAny || textAny) ? overlayLoc : null;
    }

    @Nullable
    ResourceLocation vectorTexture() {
        return vector.texture();
    }

    /** Render type for drawing the vector layer. */
    RenderType vectorRenderType() {
        return vector.renderType();
    }

    /**
     * Draws the overlay and vector textures into a GUI rectangle.
     */
    public void drawOverlay(GuiGraphics g, int x, int y, int w, int h) {
        requestUpdate();
        // Pending GUI batches are drawn now, before the shader color and blend state change under
        // them.
        g.flush();

        TextureManager textures = Minecraft.getInstance().getTextureManager();
        ResourceLocation over = overlayTexture();

        // Copied because later setShaderColor calls would otherwise change the saved values.
        float[] shaderColor = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            if (over != null) {
                // Nearest filtering keeps pixels and text crisp when scaled.
                textures.getTexture(over).setFilter(false, false);
                // UVs 0..1 on a 1x1 texture size stretch the whole texture over the rectangle.
                g.blit(over, x, y, w, h, 0f, 0f, 1, 1, 1, 1);
            }

            ResourceLocation vec = vectorTexture();
            if (vec != null) {
                // The vector layer is sampled linearly and blended as premultiplied alpha.
                textures.getTexture(vec).setFilter(true, true);
                RenderSystem.blendFuncSeparate(
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                g.blit(vec, x, y, w, h, 0f, 0f, 1, 1, 1, 1);
            }
        } finally {
            // Blend function and shader color are restored even when a blit throws.
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
        }
    }

    // --------------------------------------------------------- update queue

    /** Monitors with changes waiting to be redrawn at the next frame start; render thread only. */
    private static final Set<MonitorRenderCache> PENDING = new LinkedHashSet<>();

    @SubscribeEvent
    public static void onFrameStart(RenderFrameEvent.Pre event) {
        if (PENDING.isEmpty()) {
            return;
        }
        // Work on a copy so the queue can be cleared and refilled safely.
        MonitorRenderCache[] work = PENDING.toArray(new MonitorRenderCache[0]);
        // Clearing before the updates lets a monitor that changes during its update queue itself
        // again for the next frame.
        PENDING.clear();
        for (MonitorRenderCache c : work) {
            // Removed block entities are skipped; their cache is not redrawn.
            if (!c.be.isRemoved()) {
                try {
                    c.update();
                } catch (Exception e) {
                    // A failed redraw of one monitor must not stop the others.
                    MonitorsMod.LOG.error("[rennonor_monitors] monitor redraw failed at {}",
                            c.be.getBlockPos(), e);
                }
            }
        }
    }

    private void update() {
        ScreenBuffer b = be.clientBuffer();
        // All change flags are consumed up front, so each one is reset even when a later step does
        // nothing with it.
        boolean resized = b.consumeResized();
        boolean palette = b.consumePaletteChanged();
        BitSet text = b.consumeDirtyText();
        BitSet pix = b.consumeDirtyPixels();

        // The vector layer has its own texture and is redrawn independently.
        if (b.vector().consumeDirty() || resized) {
            // A resize redraws the vector layer even when it has no changes of its own.
            vector.redraw(b.vector(), b.pixelWidth(), b.pixelHeight());
        }

        if (resized || palette) {
            // Every row is affected.
            text.set(0, b.rows());
            pix.set(0, b.pixelHeight());
        }

        if (!pix.isEmpty()) {
            updatePixels(b, pix);
        }

        // Example: a 160x100 pixel screen gives a 320x200 overlay.
        int W = b.pixelWidth() * K;
        int H = b.pixelHeight() * K;
        if (overlay == null || overlay.width != W || overlay.height != H) {
            // A fresh target needs a full redraw.
            if (overlay != null) {
                overlay.destroyBuffers();
            }
            // Recreated whenever the pixel size changes; the old buffers are destroyed first.
            overlay = new TextureTarget(W, H, false, Minecraft.ON_OSX);
            overlay.setClearColor(0f, 0f, 0f, 0f);
            overlay.clear(Minecraft.ON_OSX);
            Minecraft.getInstance().getTextureManager()
                    .register(overlayLoc, new TargetTexture(overlay.getColorTextureId()));
            // A fresh target starts empty, so every text and pixel row must be drawn again.
            text.set(0, b.rows());
            pix.set(0, b.pixelHeight());
        }

        // Dirty pixel rows and dirty text rows are merged into overlay scanline bands.
        BitSet bands = new BitSet(H);
        // Each screen pixel row covers K overlay rows. Example: pixel row 5 marks bands 10 and 11.
        // Bits past the pixel height are ignored.
        for (int p = pix.nextSetBit(0); p >= 0 && p < b.pixelHeight(); p = pix.nextSetBit(p + 1)) {
            bands.set(p * K, p * K + K);
        }
        int ch = ScreenBuffer.CELL_H * b.scale2();
        int my = b.marginY2();
        for (int r = text.nextSetBit(0); r >= 0 && r < b.rows(); r = text.nextSetBit(r + 1)) {
            // Example: scale 2, top margin 4, text row 3 marks bands 58 to 75.
            bands.set(my + r * ch, my + (r + 1) * ch);
        }

        if (!bands.isEmpty()) {
            redraw(b, bands, W, H);
        }

        // Background index 16 is the default (no background).
        textAny = false;
        for (int y = 0; y < b.rows(); y++) {
            for (int x = 0; x < b.cols(); x++) {
                // Codes up to 0x20 (space and control codes) count as invisible.
                if (b.bgAt(x, y) != ScreenBuffer.TRANSPARENT || b.charAt(x, y) > 0x20) {
                    textAny = true;
                    return;
                }
            }
        }
    }

    // ------------------------------------------------------- pixel screen

    /**
     * Uploads the dirty pixel rows into the pixel texture, recreating it on a size change.
     */
    private void updatePixels(ScreenBuffer b, BitSet rows) {
        int w = b.pixelWidth();
        int h = b.pixelHeight();
        // A texture without an image, or with a different size, is replaced.
        if (pixTex == null || pixTex.getPixels() == null
                || pixTex.getPixels().getWidth() != w || pixTex.getPixels().getHeight() != h) {
            if (pixTex != null) {
                pixTex.close();
            }
            // The new image starts zeroed, that is transparent, and every row is uploaded.
            pixTex = new DynamicTexture(w, h, true);
            rows.set(0, h);
        }

        NativeImage img = pixTex.getPixels();
        // Pixel value 0 stays transparent; values 1..16 map to palette colors in ABGR.
        int[] abgr = new int[17];
        for (int i = 0; i < 16; i++) {
            abgr[i + 1] = toAbgr(b.paletteColor(i));
        }
        for (int y = rows.nextSetBit(0); y >= 0 && y < h; y = rows.nextSetBit(y + 1)) {
            for (int x = 0; x < w; x++) {
                img.setPixelRGBA(x, y, abgr[b.pixel(x, y)]);
            }
        }
        // The whole image is uploaded, not just the dirty rows.
        pixTex.upload();
        pixAny = b.hasAnyPixel();
    }

    // --------------------------------------------------------------- redraw

    private void redraw(ScreenBuffer b, BitSet bands, int W, int H) {
        Minecraft mc = Minecraft.getInstance();

        // The overlay target is bound for writing until the finally block rebinds the main target.
        overlay.bindWrite(true);
        RenderSystem.backupProjectionMatrix();
        // Orthographic projection in overlay texels.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0f, W, 0f, H, -1000f, 1000f),
                VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        GlStateManager._disableCull();
        RenderSystem.disableDepthTest();

        // Cleared bands are fully transparent.
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        float[] shaderColor = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        try {
            int y1;
            // The next band is searched from y1, the first clear bit after the current band.
            for (int y0 = bands.nextSetBit(0); y0 >= 0 && y0 < H; y0 = bands.nextSetBit(y1)) {
                // Bands never reach past the overlay height.
                y1 = Math.min(bands.nextClearBit(y0), H);
                RenderSystem.enableScissor(0, y0, W, y1 - y0);
                RenderSystem.disableBlend();
                RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // Pixels go first, so text backgrounds and glyphs cover them.
                drawPixels(y0, y1, W, H);
                drawText(mc, b, y0, y1);
            }
        } finally {
            RenderSystem.setShaderColor(
                    shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
            RenderSystem.disableScissor();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            GlStateManager._enableCull();
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            // Rebinding the main target sends later rendering back to the screen.
            mc.getMainRenderTarget().bindWrite(true);
        }
    }

    private void drawPixels(int y0, int y1, int W, int H) {
        if (pixTex == null || !pixAny) {
            return;
        }
        // Draws the band's slice of the pixel texture across the full width.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, pixTex.getId());
        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Each band takes the same fraction of the pixel texture. Example: y0 = 10, H = 200 gives
        // v0 = 0.05.
        float v0 = (float) y0 / H;
        float v1 = (float) y1 / H;
        bb.addVertex(0, y0, 0).setUv(0, v0);
        bb.addVertex(0, y1, 0).setUv(0, v1);
        bb.addVertex(W, y1, 0).setUv(1, v1);
        bb.addVertex(W, y0, 0).setUv(1, v0);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    // Shared immediate buffer for glyph rendering into the overlay.
    private static final MultiBufferSource.BufferSource TEXT_BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(256 * 1024));

    private static void drawText(Minecraft mc, ScreenBuffer b, int y0, int y1) {
        int s = b.scale2();
        int cw = ScreenBuffer.CELL_W * s;
        int ch = ScreenBuffer.CELL_H * s;
        int mx = b.marginX2();
        int my = b.marginY2();
        // Only the text rows overlapping this band.
        int rFrom = Math.max(0, Math.floorDiv(y0 - my, ch));
        // y1 is exclusive, hence y1 - 1. Rows only partly inside the band are drawn whole; the
        // scissor clips them to the band.
        int rTo = Math.min(b.rows() - 1, Math.floorDiv(y1 - 1 - my, ch));
        if (rFrom > rTo) {
            return;
        }

        int cols = b.cols();
        int[] argb = new int[16];
        for (int i = 0; i < 16; i++) {
            argb[i] = 0xFF000000 | b.paletteColor(i);
        }

        // Backgrounds and mosaic characters are plain colored rectangles, drawn before the glyphs.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int y = rFrom; y <= rTo; y++) {
            float cy = my + y * ch;
            for (int x = 0; x < cols; x++) {
                float cx = mx + x * cw;
                int bgIdx = b.bgAt(x, y);
                if (bgIdx != ScreenBuffer.TRANSPARENT) {
                    // Background 16 (none) was excluded above; other indexes are masked into the
                    // 16-color palette.
                    rect(bb, cx, cy, cw, ch, argb[bgIdx & 0xF]);
                }
                int c = b.charAt(x, y);
                // Codes 0x80..0x9F are mosaic blocks; the low five bits select the cells.
                if (c >= 0x80 && c <= 0x9F) {
                    mosaic(bb, cx, cy, cw, ch, c - 0x80, argb[b.fgAt(x, y) & 0xF]);
                }
            }
        }
        // build returns null when no rectangle was added.
        MeshData mesh = bb.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        // Glyphs are centered in their cell, or squeezed when wider than a cell.
        Font font = mc.font;
        for (int y = rFrom; y <= rTo; y++) {
            // The glyph starts one scaled unit below the top of its cell.
            float cy = my + y * ch + s;
            for (int x = 0; x < cols; x++) {
                int c = b.charAt(x, y);
                if (c <= 0x20 || c == 0x7F || (c >= 0x80 && c <= 0x9F)
                        || !Character.isValidCodePoint(c)) {
                    continue;
                }
                String str = Character.toString(c);
                int adv = font.width(str);
                if (adv <= 0) {
                    continue;
                }
                Matrix4f m = new Matrix4f()
                        .translation(mx + x * cw, cy, 0)
                        .scale(s, s, 1f);
                // Example: advance 8 is squeezed to 0.75 width. Advance 3 shifts right by 1 unit;
                // advance 5 shifts by 0 because of integer division.
                if (adv > ScreenBuffer.CELL_W) {
                    m.scale((float) ScreenBuffer.CELL_W / adv, 1f, 1f);
                } else {
                    m.translate((ScreenBuffer.CELL_W - adv) / 2, 0, 0);
                }
                // Full brightness keeps glyph colors equal to the palette colors.
                font.drawInBatch(str, 0, 0, argb[b.fgAt(x, y) & 0xF], false,
                        m, TEXT_BUFFERS, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            }
        }
        // Flushes the glyphs while the overlay is still bound.
        TEXT_BUFFERS.endBatch();
    }

    /**
     * Fills the cells of a 2x3 mosaic whose bits are set; bit i is column {@code i & 1},
     * row {@code i >> 1}. Only the first five cells are addressable.
     */
    private static void mosaic(BufferBuilder bb, float x0, float y0, float cw, float ch, int bits, int color) {
        float w = cw / 2;
        float h = ch / 3;
        for (int i = 0; i < 5; i++) {
            if ((bits & (1 << i)) != 0) {
                // Example: bit 4 fills column 0 of the third row.
                rect(bb, x0 + (i & 1) * w, y0 + (i >> 1) * h, w, h, color);
            }
        }
    }

    private static void rect(BufferBuilder bb, float x, float y, float w, float h, int argb) {
        bb.addVertex(x, y, 0).setColor(argb);
        bb.addVertex(x, y + h, 0).setColor(argb);
        bb.addVertex(x + w, y + h, 0).setColor(argb);
        bb.addVertex(x + w, y, 0).setColor(argb);
    }

    /** RGB → ABGR with full alpha: swaps R and B, G does not change. */
    private static int toAbgr(int rgb) {
        // Example: 0x112233 becomes 0xFF332211.
        return 0xFF000000 | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    /**
     * Wraps the color attachment of a render target so the texture manager can bind it by id.
     */
    static final class TargetTexture extends AbstractTexture {
        TargetTexture(int glId) {
            this.id = glId;
        }

        @Override
        public void load(ResourceManager resourceManager) {
        }

        /** The GL texture belongs to the render target, so only the id is forgotten. */
        @Override
        public void releaseId() {
            // The render target owns the GL texture, so freeing it here would free it twice.
            this.id = -1;
        }
    }
}
