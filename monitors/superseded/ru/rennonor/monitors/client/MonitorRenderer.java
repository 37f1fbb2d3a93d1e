package ru.rennonor.monitors.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

import ru.rennonor.monitors.monitor.MonitorBlockEntity;
import ru.rennonor.monitors.monitor.MonitorFormation;
import ru.rennonor.monitors.monitor.ScreenBuffer;

/**
 * Renders the whole monitor as wall-size quads from its origin part:
 * - video frame of the linked Vista feed (when Vista is loaded),
 * - a dark plate otherwise, with a "no signal" message when the feed has no frame,
 * - the text/pixel overlay,
 * - a blinking cursor.
 */
public class MonitorRenderer implements BlockEntityRenderer<MonitorBlockEntity>
{
    public MonitorRenderer(BlockEntityRendererProvider.Context ctx)
    {
    }

    @Override
    public void render(MonitorBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay)
    {
        if (!be.isOrigin())
        {
            // Only the origin part renders: free any render cache left on other parts.
            if (be.renderCache != null)
                MonitorRenderCache.release(be);
            return;
        }

        // Size in blocks; every quad is laid out in block units from the origin block.
        int w = be.screenWidth();
        int h = be.screenHeight();
        Plane plane = new Plane(be.facing());
        Matrix4f m = pose.last().pose();
        MonitorRenderCache cache = MonitorRenderCache.of(be);
        // The redraw runs at the next frame start, so overlay changes appear one frame later.
        cache.requestUpdate();

        // Background plate: the video frame, or a dark plate.
        UUID feed = be.feedId();
        ResourceLocation video = null;
        boolean noSignal = false;
        if (feed != null && be.getLevel() != null)
        {
            video = cache.video(be.getLevel(), feed, w, h);
            // A feed is set but has no frame yet.
            noSignal = video == null;
        }
        if (video != null)
        {
            // Offsets toward the viewer rise by layer (plate 0.005, message 0.0075, overlay 0.01,
            // cursor 0.015) to avoid z-fighting.
            texturedQuad(buffers.getBuffer(RenderType.text(video)), m, plane,
                    0, 0, w, h, 0.005f, 0, 0, 1, 1);
        }
        else
        {
            VertexConsumer vc = buffers.getBuffer(RenderType.textBackground());
            colorQuad(vc, m, plane, 0, 0, w, h, 0.005f, 0xFF050608);
        }
        if (noSignal)
            drawNoSignal(m, plane, buffers, w, h);

        // Text/pixel overlay.
        ResourceLocation over = cache.overlayTexture();
        if (over != null)
        {
            texturedQuad(buffers.getBuffer(RenderType.text(over)), m, plane,
                    0, 0, w, h, 0.01f, 0, 0, 1, 1);
        }

        // Blinking cursor.
        ScreenBuffer b = be.clientBuffer();
        // 800 ms cycle: 400 ms shown, 400 ms hidden; a cursor outside the grid is not drawn.
        if (b.blink() && System.currentTimeMillis() / 400 % 2 == 0
                && b.cursorX() >= 0 && b.cursorX() < b.cols()
                && b.cursorY() >= 0 && b.cursorY() < b.rows())
        {
            // Blocks per overlay texel (K=2): w 2 and pixelWidth 164 give hu = 2/328.
            float hu = (float) w / (2 * b.pixelWidth());
            float hv = (float) h / (2 * b.pixelHeight());
            int cw = 6 * b.scale2();
            int ch = 9 * b.scale2();
            float x0 = b.marginX2() + b.cursorX() * cw;
            float yTop = b.marginY2() + b.cursorY() * ch;
            int color = 0xFF000000 | b.paletteColor(b.fgAt(b.cursorX(), b.cursorY()) & 0xF);
            // bottom 1/9 row of CC's blink block (the "_" look)
            colorQuad(buffers.getBuffer(RenderType.textBackground()), m, plane,
                    x0 * hu, h - (yTop + ch) * hv, (x0 + cw) * hu, h - (yTop + ch * 8f / 9f) * hv,
                    0.015f, color);
        }
    }

    /** "No signal" message: localized text about 9% of the screen high, centred on the screen. */
    private static void drawNoSignal(Matrix4f base, Plane p, MultiBufferSource buffers, int w, int h)
    {
        Font font = Minecraft.getInstance().font;
        Component msg = Component.translatable("message.malachite_monitors.monitor.no_signal");
        // e.g. a 3x2 screen: size 0.18 blocks, and scale 0.02 with lineHeight 9.
        float size = Math.min(w, h) * 0.09f;
        float scale = size / font.lineHeight;
        float textW = font.width(msg) * scale;
        float x0 = (w - textW) / 2f;
        // Starts half the text height above centre because the text basis's y points down.
        float yTop = h / 2f + font.lineHeight * scale / 2f;
        float[] origin = p.point(x0, yTop, 0.0075f);
        // Text basis: x along the screen's right, y downward, z along the normal.
        Matrix4f m = new Matrix4f(base)
                .mul(new Matrix4f(p.rx, 0, p.rz, 0, 0, -1, 0, 0, p.nx, 0, p.nz, 0, origin[0], origin[1], origin[2], 1))
                .scale(scale, scale, scale);
        font.drawInBatch(msg, 0, 0, 0xFFB0B0B0, false, m, buffers,
                Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }

    /** Quad in screen space (su right, sv up) offset by d toward the player. */
    private static void texturedQuad(VertexConsumer vc, Matrix4f m, Plane p,
                                     float su0, float sv0, float su1, float sv1, float d,
                                     float u0, float v0, float u1, float v1)
    {
        // The bottom edge gets v1, so texture row 0 shows at the top.
        vertex(vc, m, p.point(su0, sv0, d), u0, v1);
        vertex(vc, m, p.point(su1, sv0, d), u1, v1);
        vertex(vc, m, p.point(su1, sv1, d), u1, v0);
        vertex(vc, m, p.point(su0, sv1, d), u0, v0);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float[] p, float u, float v)
    {
        // Full-bright light ignores world lighting; the white vertex colour leaves the texture
        // unchanged.
        vc.addVertex(m, p[0], p[1], p[2]).setColor(0xFFFFFFFF).setUv(u, v)
                .setLight(LightTexture.FULL_BRIGHT);
    }

    private static void colorQuad(VertexConsumer vc, Matrix4f m, Plane p,
                                  float su0, float sv0, float su1, float sv1, float d, int argb)
    {
        float[][] pts = {
                p.point(su0, sv0, d), p.point(su1, sv0, d),
                p.point(su1, sv1, d), p.point(su0, sv1, d)
        };
        for (float[] pt : pts)
            vc.addVertex(m, pt[0], pt[1], pt[2]).setColor(argb)
                    .setLight(LightTexture.FULL_BRIGHT);
    }

    /** Screen-space basis: world = bottomLeft + su * right + sv * up + d * normal. */
    private static final class Plane
    {
        final float rx, rz; // "right" direction (horizontal)
        final float nx, nz; // normal toward the player (away from the wall)
        final float bx, bz; // bottom-left corner on the glass plane

        /**
         * Corner inside the origin block: the right axis starts on the edge opposite its step, and
         * the plane sits 0.125 in along the normal, e.g. normal +X gives x = 0.125.
         */
        Plane(Direction facing)
        {
            Direction r = MonitorFormation.right(facing);
            rx = r.getStepX();
            rz = r.getStepZ();
            nx = facing.getStepX();
            nz = facing.getStepZ();
            final float d = 0.125f;
            float x = 0, z = 0;
            if (rx != 0) x = rx > 0 ? 0 : 1;
            else z = rz > 0 ? 0 : 1;
            if (nx != 0) x = nx > 0 ? d : 1 - d;
            else z = nz > 0 ? d : 1 - d;
            bx = x;
            bz = z;
        }

        float[] point(float su, float sv, float d)
        {
            // sv is height in blocks above the origin block's bottom.
            return new float[] {
                    bx + rx * su + nx * d,
                    sv,
                    bz + rz * su + nz * d
            };
        }
    }

    @Override
    public boolean shouldRenderOffScreen(MonitorBlockEntity be)
    {
        // The monitor is drawn as one huge quad anchored at its origin part: without this it
        // would vanish whenever the origin block leaves the frustum.
        return be.isOrigin() && (be.screenWidth() > 1 || be.screenHeight() > 1);
    }

    @Override
    public int getViewDistance()
    {
        // Block entity view distance in blocks.
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(MonitorBlockEntity be)
    {
        BlockPos o = be.getBlockPos();
        Direction r = MonitorFormation.right(be.facing());
        // From the origin across screenWidth blocks to the right and screenHeight blocks up, e.g.
        // 3x2 covers 3 wide and 2 high.
        return AABB.encapsulatingFullBlocks(o,
                o.relative(r, be.screenWidth() - 1).above(be.screenHeight() - 1));
    }
}
