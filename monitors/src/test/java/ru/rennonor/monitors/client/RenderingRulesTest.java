/*
 * Checks client-side monitor rendering in three cases. VectorFill must triangulate convex and
 * concave polygons and emit nothing for degenerate ones. A registered video source must replace a
 * cassette's live feed, and a source that throws must be logged once and then skipped. A
 * transparent monitor must draw no background plate and show its panel only while the player holds
 * one. The fill test measures the areas of the emitted triangles; the others run frames through
 * GameTest and inspect the drawn() batches by render type.
 */
package ru.rennonor.monitors.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import net.mehvahdjukaar.vista.client.video_source.LiveFeedVideoSource;
import net.mehvahdjukaar.vista.common.broadcast.BroadcastManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import ru.rennonor.monitors.GameTest;
import ru.rennonor.monitors.api.VideoSources;
import ru.rennonor.monitors.monitor.MonitorContent;

class RenderingRulesTest extends GameTest {

    /** The vertices the fill emits; each triangle takes four, the outline four an edge. */
    private static List<MeshData.Vertex> fill(float... pts) {
        BufferBuilder bb = new BufferBuilder();
        VectorFill.fill(bb, pts, 0xFFFFFFFF);
        MeshData mesh = bb.build();
        // A null mesh, where nothing was emitted, becomes an empty list, so degenerate input can
        // be asserted empty.
        return mesh == null ? List.of() : mesh.vertices();
    }

    /**
     * Adds up the areas of the first triangles, each half the absolute cross product of edges ab
     * and ac; the fourth vertex of each group is not read. For the 2 by 2 square's two triangles
     * this gives 2 + 2 = 4.
     */
    private static double triangleArea(List<MeshData.Vertex> v, int triangles) {
        double area = 0;
        for (int t = 0; t < triangles; t++) {
            // Triangles come first in the list, four vertices each, so triangle t starts at index
            // 4t and the outline follows them.
            MeshData.Vertex a = v.get(4 * t), b = v.get(4 * t + 1), c = v.get(4 * t + 2);
            area += Math.abs((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) / 2;
        }
        return area;
    }

    @Test
    void polygonFillsCoverConvexAndConcaveShapesAndSkipDegenerateOnes() {
        // The last point repeats the first, leaving four corners: 2 triangles and 4 edges give 2*4
        // + 4*4 = 24 vertices.
        List<MeshData.Vertex> square = fill(0, 0, 2, 0, 2, 2, 0, 2, 0, 0);
        assertEquals(2 * 4 + 4 * 4, square.size());
        assertEquals(4.0, triangleArea(square, 2), 1e-6);
        // The notch at (2,1) makes the dart concave. Five corners give 3 triangles and 5 edges, so
        // 12 + 20 = 32 vertices. The area is the 4 by 3 box minus the notch triangle
        // (0,3),(4,3),(2,1): 12 - 4 = 8.
        List<MeshData.Vertex> dart = fill(0, 0, 4, 0, 4, 3, 2, 1, 0, 3);
        assertEquals(3 * 4 + 5 * 4, dart.size());
        assertEquals(8.0, triangleArea(dart, 3), 1e-6);
        // Three collinear points have no area and two points make no polygon, so neither emits
        // anything, not even an outline.
        assertTrue(fill(0, 0, 1, 0, 2, 0).isEmpty());
        assertTrue(fill(0, 0, 1, 1).isEmpty());
    }

    @Test
    void anExternalSourceWinsOverTheFeedAndAFailingOneIsLoggedOnceAndSkipped() {
        origin = origin.above(20);
        UUID feed = UUID.randomUUID();
        BroadcastManager.getInstance(level).addFeed(feed, GlobalPos.of(Level.OVERWORLD, origin), () -> new LiveFeedVideoSource(null));
        build(MonitorContent.MONITOR.get(), 1, 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, cassette(feed));
        player.use(origin, InteractionHand.MAIN_HAND);
        ClientLevel clientLevel = player.client.clientLevel;
        ResourceLocation frame = ResourceLocation.fromNamespaceAndPath("test", "external");
        // Both sources answer only for the client level; on any other level the first returns null
        // instead of throwing.
        VideoSources.register(ResourceLocation.fromNamespaceAndPath("test", "throws"), (l, pos, w, h) -> {
            if (l == clientLevel) throw new IllegalStateException("broken source");
            return null;
        });
        VideoSources.register(ResourceLocation.fromNamespaceAndPath("test", "external"),
                (l, pos, w, h) -> l == clientLevel ? frame : null);

        // System.err is captured for two frames and restored in finally even if a frame throws, so
        // the failure message can be counted.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            frames(2);
        } finally {
            System.setErr(err);
        }
        assertTrue(drawn().stream().anyMatch(b -> b.type() == RenderType.text(frame)));
        // No batch uses a vista texture, so the cassette's feed is not drawn once the external
        // source answers.
        assertFalse(drawn().stream().anyMatch(b -> b.type() instanceof RenderType t && t.texture != null
                && t.texture.getNamespace().equals("vista")));
        // With limit -1, split keeps trailing empty pieces, so pieces minus one counts the message
        // exactly. One hit across two frames means the failure is logged once, not every frame.
        assertEquals(1, log.toString().split("video source test:throws failed", -1).length - 1);
    }

    @Test
    void aTransparentMonitorHasNoPlateAndShowsItsPanelOnlyWhileHeld() {
        build(MonitorContent.TRANSPARENT_MONITOR.get(), 2, 1);
        frames(2);
        // With nothing held, the 2 by 1 transparent monitor draws no text background plate and no
        // translucent block sheet batch.
        assertFalse(drawn().stream().anyMatch(b -> b.type() == RenderType.textBackground()));
        assertFalse(drawn().stream().anyMatch(b -> b.type() == Sheets.translucentCullBlockSheet()));

        // Holding the monitor's own item in the off hand makes the panel show as exactly one
        // translucent cull batch.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(MonitorContent.TRANSPARENT_MONITOR.get().asItem()));
        frames(1);
        assertEquals(1, drawn().stream().filter(b -> b.type() == Sheets.translucentCullBlockSheet()).count());
    }
}
