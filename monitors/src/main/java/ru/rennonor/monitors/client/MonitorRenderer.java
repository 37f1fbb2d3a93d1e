/*
 * Draws monitor screens on the client for monitor block entities. Only the origin block of a
 * formation draws the screen. It lays the whole w×h screen on a Plane fixed to its own block space
 * and stacks layers at small, rising depths along the facing normal: video or a black background,
 * the no-signal caption, an overlay texture, the vector texture and the blinking cursor. These
 * layers are queued in the shared LAYERS buffer and flushed once at the end of render, while
 * non-origin blocks only release any cache they hold. Culling and view distance use a box that
 * spans all screen blocks.
 */
package ru.rennonor.monitors.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;

import ru.rennonor.monitors.api.VideoSources;
import ru.rennonor.monitors.monitor.ExternalSignal;
import ru.rennonor.monitors.monitor.MonitorBlock;
import ru.rennonor.monitors.monitor.MonitorBlockEntity;
import ru.rennonor.monitors.monitor.MonitorFormation;
import ru.rennonor.monitors.monitor.ScreenBuffer;

public class MonitorRenderer implements BlockEntityRenderer<MonitorBlockEntity> {
    /**
     * Depth offsets along the facing normal, each a little further out than the one before, so
     * VIDEO is the bottom layer and CURSOR the top and the coplanar quads do not fight.
     */
    private static final float VIDEO = 0.005f;
    private static final float NO_SIGNAL = 0.0075f;
    private static final float OVERLAY = 0.01f;
    private static final float VECTOR = 0.0125f;
    private static final float CURSOR = 0.015f;
    /**
     * Opaque near-black drawn behind opaque monitors that have no video.
     */
    private static final int BLACK = 0xFF050608;

    /**
     * Shared by every monitor; each render that queues into it ends with endBatch, so no geometry
     * carries over between calls.
     */
    private static final MultiBufferSource.BufferSource LAYERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(4096));

    public MonitorRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(MonitorBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (VideoSources.isInsideForeignRender()) return;

        // This runs before the origin check, so every block of a transparent formation shows its
        // model while the player holds the item; it uses the caller's buffers, not LAYERS.
        if (isTransparent(be) && holdsItemOf(be.getBlockState())) renderPanel(be, pose, buffers, light, overlay);

        if (!be.isOrigin()) {  // only release if we allocated
            if (be.renderCache != null) MonitorRenderCache.release(be);
            return;
        }

        int w = be.screenWidth(), h = be.screenHeight();
        Plane plane = new Plane(be.facing());
        Matrix4f m = pose.last().pose();

        // There is one cache per origin, and requestUpdate is called on each frame the origin is
        // drawn.
        MonitorRenderCache cache = MonitorRenderCache.of(be);
        cache.requestUpdate();

        Level level = be.getLevel();
        ResourceLocation video = null;
        boolean noSignal = false;
        // An external video source comes first, and the cache's feed is used only when none
        // answers. noSignal is set only when a feed id exists but the cache gives no texture. With
        // no level nothing is queried, and an opaque monitor stays black.
        if (level != null) {
            video = VideoSources.query(level, be.getBlockPos(),
                    VideoSources.pixelsWide(w), VideoSources.pixelsHigh(h));
            if (video != null) {
                ExternalSignal.mark(level.dimension(), be.getBlockPos());
            } else {
                UUID feed = be.feedId();
                if (feed != null) {
                    video = cache.video(level, feed, w, h);
                    noSignal = video == null;
                }
            }
        }
        if (video != null) {
            texturedQuad(LAYERS.getBuffer(RenderType.text(video)), m, plane,
                    0, 0, w, h, VIDEO, 0, 0, 1, 1);
        } else if (!isTransparent(be)) {
            colorQuad(LAYERS.getBuffer(RenderType.textBackground()), m, plane, 0, 0, w, h, VIDEO, BLACK);
        }
        if (noSignal) drawNoSignal(m, plane, LAYERS, w, h);

        ResourceLocation over = cache.overlayTexture();
        if (over != null) {
            texturedQuad(LAYERS.getBuffer(RenderType.text(over)), m, plane,
                    0, 0, w, h, OVERLAY, 0, 0, 1, 1);
        }

        if (cache.vectorTexture() != null) {
            texturedQuad(LAYERS.getBuffer(cache.vectorRenderType()), m, plane,
                    0, 0, w, h, VECTOR, 0, 0, 1, 1);
        }

        ScreenBuffer screen = be.clientBuffer();
        // The cursor is lit while the millisecond clock divided by 400 is even, giving 400 ms on
        // and 400 ms off; a cursor outside the grid is never drawn.
        if (screen.blink() && System.currentTimeMillis() / 400 % 2 == 0
                && screen.cursorX() >= 0 && screen.cursorX() < screen.cols()
                && screen.cursorY() >= 0 && screen.cursorY() < screen.rows()) {
            // Cursor positions use units in which 2 × pixelWidth spans the full width w, so hu and
            // hv turn them into blocks; for example w = 2 and pixelWidth = 320 give hu = 1/320.
            float hu = (float) w / (2 * screen.pixelWidth());
            float hv = (float) h / (2 * screen.pixelHeight());
            int cw = ScreenBuffer.CELL_W * screen.scale2(), ch = ScreenBuffer.CELL_H * screen.scale2();
            float x0 = screen.marginX2() + screen.cursorX() * cw;
            // yTop counts down from the top edge, so it is flipped onto the upward t axis as h −
            // y·hv.
            float yTop = screen.marginY2() + screen.cursorY() * ch;
            // The cursor takes the foreground colour of the cell under it, with the low four bits
            // as the palette index and full alpha forced.
            int color = 0xFF000000 | screen.paletteColor(screen.fgAt(screen.cursorX(), screen.cursorY()) & 0xF);
            // underline cursor: the bottom ninth of the character cell
            colorQuad(LAYERS.getBuffer(RenderType.textBackground()), m, plane,
                    x0 * hu, h - (yTop + ch) * hv,
                    (x0 + cw) * hu, h - (yTop + ch * 8f / 9f) * hv, CURSOR, color);
        }

        LAYERS.endBatch();
    }

    private static boolean isTransparent(MonitorBlockEntity be) {
        return be.getBlockState().getBlock() instanceof MonitorBlock mb && mb.isTransparent();
    }

    /** True while the local player holds this block's item in either hand. */
    private static boolean holdsItemOf(BlockState state) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;
        Item item = state.getBlock().asItem();
        return player.getMainHandItem().is(item) || player.getOffhandItem().is(item);
    }

    private static void renderPanel(MonitorBlockEntity be, PoseStack pose,
                                    MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        VertexConsumer vc = buffers.getBuffer(Sheets.translucentCullBlockSheet());
        RandomSource random = RandomSource.create();
        // PANEL_FACES ends with null, which fetches the model's unculled quads; the neighbour test
        // never skips that entry.
        for (Direction d : PANEL_FACES) {
            // skip faces hidden by the neighbouring block
            if (d != null && level != null
                    && !Block.shouldRenderFace(
                            state, level, pos, d, pos.relative(d))) continue;
            // Reseeded for each face so the model picks the same quads on every frame.
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, d, random, ModelData.EMPTY, null)) {
                vc.putBulkData(pose.last(), quad, 1f, 1f, 1f, 1f, light, overlay);
            }
        }
    }

    private static final Direction[] PANEL_FACES = {
            Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH,
            Direction.WEST, Direction.EAST, null
    };

    /**
     * Padding in blocks added on every side of the culling box.
     */
    private static final double MOTION_MARGIN = 16.0;

    private static void drawNoSignal(Matrix4f base, Plane p, MultiBufferSource buffers, int w, int h) {
        Font font = Minecraft.getInstance().font;
        Component msg = Component.translatable("message.rennonor_monitors.monitor.no_signal");
        float size = Math.min(w, h) * 0.09f;       // text height: 9% of the smaller screen side
        float scale = size / font.lineHeight;
        float textW = font.width(msg) * scale;
        float x0 = (w - textW) / 2, yTop = h / 2f + font.lineHeight * scale / 2; // centred vertically
        // origin is the caption's top-left corner on the plane, just in front of the video layer.
        float[] origin = p.point(x0, yTop, NO_SIGNAL);
        // The columns map font x to the plane's right vector, font y (which grows downward) to
        // world down and font z to the facing normal, then translate to origin; the scale turns
        // font units into blocks.
        Matrix4f m = new Matrix4f(base)
                .mul(new Matrix4f(
                        p.rx, 0, p.rz, 0,
                        0, -1, 0, 0,
                        p.nx, 0, p.nz, 0,
                        origin[0], origin[1], origin[2], 1))
                .scale(scale, scale, scale);
        font.drawInBatch(msg, 0, 0, 0xFFB0B0B0, false, m, buffers,
                Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
    }

    /**
     * Corners go bottom-left, bottom-right, top-right, top-left, and v is swapped (v1 at the
     * bottom) because texture rows run top-down while t grows upward.
     */
    private static void texturedQuad(VertexConsumer vc, Matrix4f m, Plane p,
                                     float s0, float t0, float s1, float t1, float d,
                                     float u0, float v0, float u1, float v1) {
        vertex(vc, m, p.point(s0, t0, d), u0, v1);
        vertex(vc, m, p.point(s1, t0, d), u1, v1);
        vertex(vc, m, p.point(s1, t1, d), u1, v0);
        vertex(vc, m, p.point(s0, t1, d), u0, v0);
    }

    /**
     * White vertex colour and full brightness, so the texture shows untinted and unlit.
     */
    private static void vertex(VertexConsumer vc, Matrix4f m, float[] pt, float u, float v) {
        vc.addVertex(m, pt[0], pt[1], pt[2]).setColor(-1).setUv(u, v).setLight(LightTexture.FULL_BRIGHT);
    }

    private static void colorQuad(VertexConsumer vc, Matrix4f m, Plane p,
                                  float s0, float t0, float s1, float t1, float d, int argb) {
        // Same corner order as texturedQuad, with a flat colour and no UV.
        float[][] pts = {p.point(s0, t0, d), p.point(s1, t0, d), p.point(s1, t1, d), p.point(s0, t1, d)};
        for (float[] pt : pts) {
            vc.addVertex(m, pt[0], pt[1], pt[2]).setColor(argb).setLight(LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * Maps screen coordinates (s along the right vector, t upward) and a depth offset
     * along the facing normal to block-local coordinates of the origin block.
     */
    private static final class Plane {
        final float rx, rz;   // right
        final float nx, nz;   // facing normal
        final float bx, bz;   // depth-0 anchor corner (s = 0)

        /**
         * The anchor is at 0 on the right axis when right points positive, else at 1. On the
         * normal axis it sits 0.125 in from the side the normal points away from. Example: a
         * normal of +z and a right of +x give bx = 0 and bz = 0.125, so point(2, 1, 0.01) = (2, 1,
         * 0.135).
         */
        Plane(Direction facing) {
            Direction right = MonitorFormation.right(facing);
            rx = right.getStepX();
            rz = right.getStepZ();
            nx = facing.getStepX();
            nz = facing.getStepZ();
            float inset = 0.125f;
            float x = 0, z = 0;
            if (rx != 0) {
                x = rx > 0 ? 0 : 1;
            } else {
                z = rz > 0 ? 0 : 1;
            }
            if (nx != 0) {
                x = nx > 0 ? inset : 1 - inset;
            } else {
                z = nz > 0 ? inset : 1 - inset;
            }
            bx = x;
            bz = z;
        }

        /**
         * y is t unchanged, measured in blocks above the origin block's floor.
         */
        float[] point(float su, float sv, float d) {
            return new float[]{bx + rx * su + nx * d, sv, bz + rz * su + nz * d};
        }
    }

    /** Multi-block screens extend beyond the origin block's own bounds. */
    @Override
    public boolean shouldRenderOffScreen(MonitorBlockEntity be) {
        return be.isOrigin() && (be.screenWidth() > 1 || be.screenHeight() > 1);
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public boolean shouldRender(MonitorBlockEntity be, Vec3 cameraPos) {
        // The distance is to the nearest point of the whole screen box and compared squared, so a
        // large screen stays drawn when only its far end is near.
        double reach = getViewDistance();
        return screenBox(be).distanceToSqr(cameraPos) < reach * reach;
    }

    @Override
    public AABB getRenderBoundingBox(MonitorBlockEntity be) {
        return screenBox(be).inflate(MOTION_MARGIN);
    }

    /**
     * Spans the origin block to the block w−1 steps along right and h−1 up; a 3×2 screen gives a
     * box 3 blocks wide, 2 high and 1 deep.
     */
    private static AABB screenBox(MonitorBlockEntity be) {
        BlockPos origin = be.getBlockPos();
        Direction right = MonitorFormation.right(be.facing());
        return AABB.encapsulatingFullBlocks(
                origin,
                origin.relative(right, be.screenWidth() - 1).above(be.screenHeight() - 1));
    }
}
