/*
 * Keeps, per monitor block entity, a client-side offscreen texture holding the text grid and pixel
 * layer, redrawn only in the horizontal bands that changed. The renderer calls of() and
 * requestUpdate() while drawing; requestUpdate queues the cache in a static set, and onFrameStart
 * runs update() for every queued cache at the start of the next frame. update reads the dirty
 * state from the block entity's ScreenBuffer, refreshes the pixel texture, resizes the overlay
 * target when needed and redraws the affected bands, pixels first and text on top. release() frees
 * the GL resources when a part stops rendering.
 */
package ru.rennonor.monitors.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlConst;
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
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import ru.rennonor.monitors.MonitorsMod;
import ru.rennonor.monitors.compat.ModPresence;
import ru.rennonor.monitors.compat.vista.VistaFeedVideo;
import ru.rennonor.monitors.monitor.MonitorBlockEntity;
import ru.rennonor.monitors.monitor.ScreenBuffer;

/**
 * Client-side render cache of a monitor; the text grid and pixel layer are redrawn
 * into an offscreen overlay render target only when they actually change.
 */
@EventBusSubscriber(modid = MonitorsMod.MODID, value = Dist.CLIENT)
public final class MonitorRenderCache
{
    /** Overlay texels per screen pixel along each axis. */
    static final int K = 2;

    /**
     * Caches waiting for a redraw; as a set, repeated requests within one frame collapse to a
     * single entry, and insertion order fixes the redraw order.
     */
    private static final Set<MonitorRenderCache> PENDING = new LinkedHashSet<>();
    /**
     * Private immediate buffer source for glyphs, so drawText can flush them with endBatch while
     * the overlay target is bound instead of mixing them into the world's buffers.
     */
    private static final MultiBufferSource.BufferSource TEXT_BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(256 * 1024));
    /**
     * Increments once per cache and is never reset, so each cache gets its own location such as
     * dynamic/monitor_0, dynamic/monitor_1.
     */
    private static int nextId;

    private final MonitorBlockEntity be;

    /** Created lazily; only ever set while Vista is loaded. */
    @Nullable private Object vistaVideo;

    /**
     * Pixel layer at one texel per screen pixel; drawPixels stretches it over the whole overlay.
     */
    @Nullable private DynamicTexture pixTex;
    /**
     * ScreenBuffer.hasAnyPixel as of the last pixel update; when false, drawPixels skips the
     * layer.
     */
    private boolean pixAny;

    /**
     * Colour target of pixelWidth*K by pixelHeight*K texels, replaced whenever that size changes.
     */
    @Nullable private TextureTarget overlay;
    private final ResourceLocation overlayLoc;
    /**
     * True when any cell has a background or a character above space; recomputed at the end of
     * each update.
     */
    private boolean textAny;

    private MonitorRenderCache(MonitorBlockEntity be)
    {
        this.be = be;
        overlayLoc = ResourceLocation.fromNamespaceAndPath(MonitorsMod.MODID,
                "dynamic/monitor_" + nextId++);
    }

    /**
     * Reuses the cache stored on the block entity, creating and storing one on first use, so the
     * overlay survives across frames.
     */
    public static MonitorRenderCache of(MonitorBlockEntity be)
    {
        if (be.renderCache instanceof MonitorRenderCache c)
            return c;
        MonitorRenderCache created = new MonitorRenderCache(be);
        be.renderCache = created;
        return created;
    }

    /**
     * Clears the field even when it held something other than a render cache.
     */
    public static void release(MonitorBlockEntity be)
    {
        if (be.renderCache instanceof MonitorRenderCache c)
            c.close();
        be.renderCache = null;
    }

    private void close()
    {
        // Removing it from the queue keeps a released cache from being redrawn at the next frame
        // start.
        PENDING.remove(this);
        if (pixTex != null)
        {
            pixTex.close();
            pixTex = null;
        }
        if (overlay != null)
        {
            // Unregisters the TargetTexture wrapper; its releaseId only drops the id, so the
            // colour texture itself is deleted by destroyBuffers.
            Minecraft.getInstance().getTextureManager().release(overlayLoc);
            overlay.destroyBuffers();
            overlay = null;
        }
        vistaVideo = null;
    }

    /** The current frame of the Vista feed displayed on this screen, or null. */
    @Nullable
    ResourceLocation video(Level level, UUID feed, int w, int h)
    {
        // Returns before VistaFeedVideo is touched, so without Vista the field stays null and no
        // frame is requested.
        if (!ModPresence.VISTA)
            return null;
        if (!(vistaVideo instanceof VistaFeedVideo))
            vistaVideo = new VistaFeedVideo();
        return ((VistaFeedVideo) vistaVideo).frame(level, feed, w, h);
    }

    void requestUpdate()
    {
        // Queues only when the buffer reports changes, so unchanged monitors cost nothing at frame
        // start.
        if (be.clientBuffer().hasClientChanges())
            PENDING.add(this);
    }

    /** The overlay texture (text and pixels), or null when it would draw nothing. */
    @Nullable
    ResourceLocation overlayTexture()
    {
        // Null until the first update has created the target, and while neither pixels nor text
        // would show, so the renderer skips the overlay quad.
        return overlay != null && (pixAny || textAny) ? overlayLoc : null;
    }

    @SubscribeEvent
    public static void onFrameStart(final RenderFrameEvent.Pre event)
    {
        if (PENDING.isEmpty())
            return;
        // Snapshot then clear, so each queued cache updates at most once per frame; a cache whose
        // update throws is logged and stays unqueued until requested again.
        MonitorRenderCache[] work = PENDING.toArray(new MonitorRenderCache[0]);
        PENDING.clear();
        for (MonitorRenderCache c : work)
        {
            if (c.be.isRemoved())
                continue;
            try
            {
                c.update();
            }
            catch (Exception e)
            {
                MonitorsMod.LOG.error("[malachite_monitors] monitor redraw failed at {}", c.be.getBlockPos(), e);
            }
        }
    }

    private void update()
    {
        ScreenBuffer b = be.clientBuffer();
        boolean resized = b.consumeResized();
        boolean palette = b.consumePaletteChanged();
        BitSet text = b.consumeDirtyText();
        BitSet pix = b.consumeDirtyPixels();
        // A resize or palette change moves or recolours every cell, so all text rows and pixel
        // rows are marked dirty.
        if (resized || palette)
        {
            text.set(0, b.rows());
            pix.set(0, b.pixelHeight());
        }

        // Pixels are refreshed before the overlay redraw because drawPixels samples pixTex.
        if (!pix.isEmpty())
            updatePixels(b, pix);

        int W = b.pixelWidth() * K;
        int H = b.pixelHeight() * K;
        // A missing or wrongly sized overlay is replaced by a transparent target registered under
        // the same location, and everything is marked dirty because the new target is blank.
        if (overlay == null || overlay.width != W || overlay.height != H)
        {
            if (overlay != null)
                overlay.destroyBuffers();
            overlay = new TextureTarget(W, H, false, Minecraft.ON_OSX);
            overlay.setClearColor(0f, 0f, 0f, 0f);
            overlay.clear(Minecraft.ON_OSX);
            Minecraft.getInstance().getTextureManager()
                    .register(overlayLoc, new TargetTexture(overlay.getColorTextureId()));
            text.set(0, b.rows());
            pix.set(0, b.pixelHeight());
        }

        // Redraw only the overlay row bands touched by changed pixel or text rows.
        BitSet bands = new BitSet(H);
        // Pixel row p covers overlay rows p*K to p*K+K-1, so with K = 2 pixel row 5 dirties rows
        // 10 and 11; the bound drops dirty rows beyond the current height.
        for (int p = pix.nextSetBit(0); p >= 0 && p < b.pixelHeight(); p = pix.nextSetBit(p + 1))
            bands.set(p * K, p * K + K);
        // Text row r covers overlay rows my + r*ch up to my + (r+1)*ch; with scale2 = 2 and
        // marginY2 = 3, ch = 18 and row 2 covers rows 39 to 56.
        int ch = 9 * b.scale2();
        int my = b.marginY2();
        for (int r = text.nextSetBit(0); r >= 0 && r < b.rows(); r = text.nextSetBit(r + 1))
            bands.set(my + r * ch, my + (r + 1) * ch);

        if (!bands.isEmpty())
            redraw(b, bands, W, H);

        // Does the text grid draw anything at all?
        textAny = false;
        // Stops at the first cell whose background is not index 16, which drawText treats as no
        // background, or whose character is above space.
        for (int y = 0; y < b.rows() && !textAny; y++)
            for (int x = 0; x < b.cols(); x++)
                if (b.bgAt(x, y) != 16 || b.charAt(x, y) > ' ')
                {
                    textAny = true;
                    break;
                }
    }

    private void updatePixels(ScreenBuffer b, BitSet rows)
    {
        int w = b.pixelWidth();
        int h = b.pixelHeight();
        // Recreates the texture when missing or sized differently and marks every row dirty, since
        // the new image holds none of the old pixels.
        if (pixTex == null || pixTex.getPixels() == null
                || pixTex.getPixels().getWidth() != w || pixTex.getPixels().getHeight() != h)
        {
            if (pixTex != null)
                pixTex.close();
            pixTex = new DynamicTexture(w, h, true);
            rows.set(0, h);
        }
        NativeImage img = pixTex.getPixels();
        int[] abgr = new int[17]; // transparent + the 16 palette colours
        for (int i = 0; i < 16; i++)
            abgr[i + 1] = toAbgr(b.paletteColor(i));
        // A pixel value of 0 reads abgr[0], left at 0 and so fully transparent; value 5 reads
        // palette slot 4.
        for (int y = rows.nextSetBit(0); y >= 0 && y < h; y = rows.nextSetBit(y + 1))
            for (int x = 0; x < w; x++)
                img.setPixelRGBA(x, y, abgr[b.pixel(x, y)]);
        pixTex.upload();
        pixAny = b.hasAnyPixel();
    }

    private void redraw(ScreenBuffer b, BitSet bands, int W, int H)
    {
        Minecraft mc = Minecraft.getInstance();
        overlay.bindWrite(true);
        RenderSystem.backupProjectionMatrix();
        // Ortho with bottom 0 and top H makes draw coordinates equal GL window coordinates, so the
        // same y0..y1 drives both the scissor and the geometry.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, W, 0, H, -1000, 1000), VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        GlStateManager._disableCull();
        // The target was created without a depth buffer.
        RenderSystem.disableDepthTest();
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        try
        {
            int y1;
            // Each pass handles one run of consecutive set bits: y1 is the first clear bit,
            // clamped to H, and the next run is searched from y1. With bits 0-3 and 10-11 set,
            // passes cover 0..4 and 10..12.
            for (int y0 = bands.nextSetBit(0); y0 >= 0 && y0 < H; y0 = bands.nextSetBit(y1))
            {
                y1 = Math.min(bands.nextClearBit(y0), H);
                // The scissor limits both the clear and the drawing to the band, leaving other
                // overlay rows untouched.
                RenderSystem.enableScissor(0, y0, W, y1 - y0);
                RenderSystem.disableBlend(); // clear REPLACES with transparent
                RenderSystem.clear(GlConst.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc(); // text/quads alpha-composite
                // Pixels first, then backgrounds and glyphs, so text composites over the pixel
                // layer.
                drawPixels(y0, y1, W, H);
                drawText(mc, b, y0, y1);
            }
        }
        finally
        {
            // Restores state and rebinds the main target even when drawing throws, so world
            // rendering continues into its usual target.
            RenderSystem.disableScissor();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            GlStateManager._enableCull();
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            mc.getMainRenderTarget().bindWrite(true);
        }
    }

    private void drawPixels(int y0, int y1, int W, int H)
    {
        // With no texture or an all-transparent one, the band is just left cleared.
        if (pixTex == null || !pixAny)
            return;
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, pixTex.getId());
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX);
        // Maps the band to the same fraction of the texture height; with H = 40, band 4..6 samples
        // v 0.1 to 0.15.
        float v0 = (float) y0 / H;
        float v1 = (float) y1 / H;
        bb.addVertex(0, y0, 0).setUv(0, v0);
        bb.addVertex(0, y1, 0).setUv(0, v1);
        bb.addVertex(W, y1, 0).setUv(1, v1);
        bb.addVertex(W, y0, 0).setUv(1, v0);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    private static void drawText(Minecraft mc, ScreenBuffer b, int y0, int y1)
    {
        int s = b.scale2();
        int cw = 6 * s;
        int ch = 9 * s;
        int mx = b.marginX2();
        int my = b.marginY2();
        // floorDiv rounds down, so a band starting inside the top margin gives -1, clamped to 0;
        // with my = 3 and ch = 18, band 0..20 yields rows 0 to 0.
        int rFrom = Math.max(0, Math.floorDiv(y0 - my, ch));
        int rTo = Math.min(b.rows() - 1, Math.floorDiv(y1 - 1 - my, ch));
        // The band lies wholly in a margin, so no row intersects it.
        if (rFrom > rTo)
            return;
        int cols = b.cols();
        int[] argb = new int[16]; // opaque ARGB per palette slot
        for (int i = 0; i < 16; i++)
            argb[i] = 0xFF000000 | b.paletteColor(i);

        // Backgrounds and CC mosaic chars.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        for (int y = rFrom; y <= rTo; y++)
        {
            float cy = my + (float) y * ch;
            for (int x = 0; x < cols; x++)
            {
                float cx = mx + (float) x * cw;
                int bgIdx = b.bgAt(x, y);
                // Index 16 means no background; & 0xF keeps other indices inside the 16-entry
                // table.
                if (bgIdx != 16)
                    rect(bb, cx, cy, cw, ch, argb[bgIdx & 0xF]);
                int c = b.charAt(x, y);
                // Characters 128 to 159 are drawn here as blocks and skipped in the glyph pass.
                if (c >= 128 && c <= 159)
                    mosaic(bb, cx, cy, cw, ch, c - 128, argb[b.fgAt(x, y) & 0xF]);
            }
        }
        // build returns null when no quad was added, for example when no cell in range has a
        // background or mosaic, so the draw is skipped.
        MeshData mesh = bb.build();
        if (mesh != null)
            BufferUploader.drawWithShader(mesh);

        // Glyphs via the vanilla font.
        Font font = mc.font;
        for (int y = rFrom; y <= rTo; y++)
        {
            float cy = my + (float) y * ch + s; // one pixel of leading
            for (int x = 0; x < cols; x++)
            {
                int c = b.charAt(x, y);
                // Skips space and control characters, 127, mosaic characters and values that are
                // not code points, on which Character.toChars would throw.
                if (c <= ' ' || c == 127 || (c >= 128 && c <= 159) || !Character.isValidCodePoint(c))
                    continue;
                String str = new String(Character.toChars(c));
                int adv = font.width(str);
                if (adv <= 0)
                    continue;
                // Cells are 6 font units wide before scaling by s; advance 8 is squeezed by 6/8,
                // advance 4 is shifted by (6-4)/2 = 1 unit.
                Matrix4f m = new Matrix4f()
                        .translation(mx + (float) x * cw, cy, 0)
                        .scale(s, s, 1);
                if (adv > 6) // never let unusual glyph widths bleed into the next cell
                    m.scale(6f / adv, 1, 1);
                else // centre narrower glyphs in the cell
                    m.translate((6 - adv) / 2, 0, 0);
                font.drawInBatch(str, 0, 0, argb[b.fgAt(x, y) & 0xF], false, m,
                        TEXT_BUFFERS, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            }
        }
        // Flushes the glyphs into the overlay while it is still the bound target.
        TEXT_BUFFERS.endBatch();
    }

    /** CC mosaic char 128+N: 2x3 sub-pixels, bits 0-4 (bit 5 stays background). */
    private static void mosaic(BufferBuilder bb, float x0, float y0, float cw, float ch,
                               int bits, int color)
    {
        // Each sub-block is half the cell wide and a third high; bit i lands in column i & 1 and
        // row i >> 1, so bit 3 fills the right block of the middle row.
        float w = cw / 2f;
        float h = ch / 3f;
        for (int i = 0; i < 5; i++)
            if ((bits & (1 << i)) != 0)
                rect(bb, x0 + (i & 1) * w, y0 + (i >> 1) * h, w, h, color);
    }

    private static void rect(BufferBuilder bb, float x, float y, float w, float h, int argb)
    {
        bb.addVertex(x, y, 0).setColor(argb);
        bb.addVertex(x, y + h, 0).setColor(argb);
        bb.addVertex(x + w, y + h, 0).setColor(argb);
        bb.addVertex(x + w, y, 0).setColor(argb);
    }

    /** CC stores 0xRRGGBB; GPU images want 0xAABBGGRR in memory (little-endian). */
    private static int toAbgr(int rgb)
    {
        // Example: 0x112233 becomes 0xFF332211, the form setPixelRGBA takes.
        return 0xFF000000 | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    /** The offscreen target exposed as a texture. */
    private static final class TargetTexture extends AbstractTexture
    {
        TargetTexture(int glId)
        {
            // Wraps the target's existing colour texture id instead of allocating a new texture.
            id = glId;
        }

        /**
         * Nothing to load: the content comes from rendering into the target.
         */
        @Override
        public void load(ResourceManager resourceManager)
        {
        }

        @Override
        public void releaseId()
        {
            id = -1; // owned (and deleted) by the TextureTarget
        }
    }
}
