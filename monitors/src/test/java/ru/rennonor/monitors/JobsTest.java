/*
 * Exercises each job of the mod end to end: tests build monitor walls, call the peripheral with
 * Lua-style arguments, tick the server so sync reaches the player's client, and render frames
 * whose recorded batches and font draws are then inspected. Server state is read through serverBe
 * and screen, client state through clientBe and client, so each assertion shows which side a
 * change has reached. Most tests run in the same order: change state, tick, then render. Clearing
 * drawn() before a frame limits the checks to that frame's batches.
 */
package ru.rennonor.monitors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader.Batch;

import dan200.computercraft.api.peripheral.PeripheralCapability;

import net.mehvahdjukaar.vista.VistaMod;
import net.mehvahdjukaar.vista.client.video_source.LiveFeedVideoSource;
import net.mehvahdjukaar.vista.common.broadcast.BroadcastManager;
import net.mehvahdjukaar.vista.common.chunk_tracking.ServerCameraChunkManager;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import ru.rennonor.monitors.api.ScreenView;
import ru.rennonor.monitors.api.VideoSources;
import ru.rennonor.monitors.client.MonitorRenderer;
import ru.rennonor.monitors.monitor.MonitorBlockEntity;
import ru.rennonor.monitors.monitor.MonitorContent;
import ru.rennonor.monitors.monitor.MonitorScreen;
import ru.rennonor.monitors.monitor.MonitorTicker;
import ru.rennonor.monitors.monitor.ScreenBuffer;
import ru.rennonor.monitors.monitor.VectorLayer;
import ru.rennonor.monitors.network.MonitorSyncPayload;

/** One test for each job of the mod, started the way its user starts it. */
class JobsTest extends GameTest {

    /**
     * ARGB colour that marks the plate's vertices in recorded batches.
     */
    private static final int PLATE = 0xFF050608;

    /**
     * The match is on the exact packed ARGB, alpha included.
     */
    private static boolean hasColor(Batch b, int argb) {
        return b.vertices().stream().anyMatch(v -> v.color == argb);
    }

    private void insertCassette(UUID feed, BlockPos at) {
        player.setItemInHand(InteractionHand.MAIN_HAND, cassette(feed));
        // The item is used on a block as a player would use it, and the hand is not cleared here.
        player.use(at, InteractionHand.MAIN_HAND);
    }

    @Test
    void loadingRegistersBlocksPayloadPeripheralAndRenderer() {
        place(MonitorContent.MONITOR.get(), origin);
        // The same block entity type must accept the transparent monitor's state as well as the
        // plain one.
        assertTrue(MonitorContent.MONITOR_BE.get().isValid(MonitorContent.TRANSPARENT_MONITOR.get().defaultBlockState()));
        assertNotNull(MonitorContent.TRANSPARENT_MONITOR.get().asItem());
        assertTrue(level.getBlockEntity(origin) instanceof MonitorBlockEntity);
        assertNotNull(PayloadRegistrar.get(MonitorSyncPayload.TYPE));
        assertNotNull(BlockEntityRenderers.PROVIDERS.get(MonitorContent.MONITOR_BE.get()));
        // The peripheral is found through the capability on the side the computer attaches to and
        // reports its type.
        assertEquals("monitor", level.getCapability(PeripheralCapability.get(), origin, Direction.EAST).getType());
    }

    @Test
    void monitorsFormOneScreenAndReformWhenOneBreaks() {
        build(MonitorContent.MONITOR.get(), 3, 2);
        MonitorScreen screen = screen();
        assertEquals(List.of(3, 2), List.of(screen.width, screen.height));
        for (int i = 0; i < 6; i++) {
            // The index i walks the 3×2 wall row by row. For i = 4 the module is east 1 and above
            // 1, with indices (1,1).
            MonitorBlockEntity be = serverBe(origin.relative(Direction.EAST, i % 3).above(i / 3));
            assertSame(screen, be.screen());
            assertEquals(List.of(i % 3, i / 3), List.of(be.xIndex(), be.yIndex()));
        }
        // The event's second value is the attached side's name.
        assertTrue(computer.events.stream().anyMatch(e -> List.of("monitor_resize", "east").equals(List.of(e))));

        // Removing the block at (1,0) leaves column 0 two tall, column 2 two tall and the lone
        // block at (1,1), so three screens form.
        level.removeBlock(origin.east(), false);
        tick(3);
        assertEquals(List.of(1, 2), List.of(screen().width, screen().height));
        assertEquals(List.of(1, 2), List.of(serverBe(origin.east(2)).screenWidth(), serverBe(origin.east(2)).screenHeight()));
        assertTrue(serverBe(origin.east().above()).isOrigin());
        assertEquals(1, clientBe(origin).screenWidth());
    }

    @Test
    void computerWritesTextThatReachesTheClient() throws Exception {
        build(MonitorContent.MONITOR.get(), 2, 1);
        // Colours are bit flags: 16 becomes index 4 and 2048 becomes index 11, as the client
        // checks below show.
        call("setTextColour", 16);
        call("setBackgroundColour", 2048);
        // The cursor position is 1-based, so (2,3) lands on buffer cell (1,2).
        call("setCursorPos", 2, 3);
        call("write", "Hi");
        call("setCursorPos", 1, 1);
        // In blit a space in the background string keeps the current background, so 'b' gets 11,
        // and the cursor moves on to (3,1).
        call("blit", "ab", "e0", "f ");
        assertArrayEquals(new Object[]{3, 1}, call("getCursorPos"));
        call("setPaletteColour", 1, 0xFF0000);
        // Palette slot 2 maps to index 1. A green of 0.5 gives 0x7F, so the client colour is
        // 0x007FFF.
        call("setPaletteColor", 2, 0, 0.5, 1);
        assertArrayEquals(new Object[]{1.0, 0.0, 0.0}, call("getPaletteColour", 1));
        call("setCursorBlink", true);
        call("setCursorPos", 1, 2);
        // With a transparent background the cell's background reads 16, one past the sixteen
        // palette indices.
        call("setTransparentBackground", true);
        call("write", "t");
        call("setCursorPos", 1, 5);
        call("write", "gone");
        // clearLine blanks the row that holds "gone", so only a space remains at (0,4).
        call("clearLine");
        computer.events.clear();
        // Scale 1 leaves the size unchanged, so no resize event fires. Changing it to 0.5 fires
        // one and gives an 85×28 grid on a 2×1 screen.
        call("setTextScale", 1);
        assertTrue(computer.events.isEmpty());
        call("setTextScale", 0.5);
        assertArrayEquals(new Object[]{"monitor_resize", "east"}, computer.events.get(0));
        assertArrayEquals(new Object[]{85, 28}, call("getSize"));
        tick(1);

        ScreenBuffer b = client();
        assertEquals(List.of((int) 'H', 4, 11), List.of(b.charAt(1, 2), b.fgAt(1, 2), b.bgAt(1, 2)));
        assertEquals(List.of((int) 'a', 14, 15), List.of(b.charAt(0, 0), b.fgAt(0, 0), b.bgAt(0, 0)));
        assertEquals(List.of((int) 'b', 0, 11), List.of(b.charAt(1, 0), b.fgAt(1, 0), b.bgAt(1, 0)));
        assertEquals(List.of((int) 't', 16), List.of(b.charAt(0, 1), b.bgAt(0, 1)));
        assertEquals(' ', b.charAt(0, 4));
        assertEquals(List.of(0xFF0000, 0x007FFF), List.of(b.paletteColor(0), b.paletteColor(1)));
        assertTrue(b.blink());
        assertEquals(1, b.scale2());
    }

    @Test
    void computerDrawsPixels() throws Exception {
        build(MonitorContent.MONITOR.get(), 1, 1);
        // Client pixels store the colour index plus one, with 0 meaning unset: 16384 reads 15,
        // 2048 reads 12 and 1 reads 1.
        call("setPixel", 5, 6, 16384);
        // The fill covers x 10 to 12 and y 10 to 11, so (12,11) is filled and (13,11) is not.
        call("fillPixels", 10, 10, 3, 2, 2048);
        call("drawLine", 0, 20, 4, 24, 1);
        assertArrayEquals(new Object[]{16384}, call("getPixel", 5, 6));
        assertArrayEquals(new Object[]{0}, call("getPixel", 6, 6));
        assertArrayEquals(new Object[]{128, 128}, call("getPixelSize"));
        tick(1);

        ScreenBuffer b = client();
        assertEquals(List.of(15, 12, 12, 0, 1, 1), List.of((int) b.pixel(5, 6), (int) b.pixel(10, 10),
                (int) b.pixel(12, 11), (int) b.pixel(13, 11), (int) b.pixel(2, 22), (int) b.pixel(4, 24)));
    }

    @Test
    void computerDrawsVectors() throws Exception {
        build(MonitorContent.MONITOR.get(), 1, 1);
        call("setVectorSpace", 640, 480);
        call("setVectorColour", 0xFF00FF00L);
        call("setLineWidth", 2);
        call("setGroup", 3);
        // With offset (10,20) and scale 2, the 5×5 rect becomes the corners (10,20), (20,20),
        // (20,30) and (10,30), as checked below.
        call("setTransform", 10, 20, 2, 2, 0);
        assertArrayEquals(new Object[]{true}, call("drawRect", 0, 0, 5, 5, true));
        call("resetTransform");
        call("setGroup", 4);
        call("drawArc", 64, 64, 10, 0, 90, false);
        call("drawText", 1, 2, "hi", 8, 0);
        call("drawSegments", points(0, 0, 1, 1));
        call("drawPolyline", points(0, 0, 5, 0, 5, 5), true);
        call("fillPolygon", points(0, 0, 5, 0, 5, 5, 9));
        assertArrayEquals(new Object[]{4}, call("getGroup"));
        call("setGroupTransform", 3, 1, 2, false);
        // A polyline one point over the per-shape limit is refused and adds no shape, so the
        // client still gets exactly six.
        assertArrayEquals(new Object[]{false}, call("drawPolyline", points(new double[2 * VectorLayer.MAX_SHAPE_POINTS + 2]), false));
        tick(1);

        VectorLayer v = client().vector();
        // Shapes keep their call order: the rect is a FILL, the arc is an open PATH, and the
        // closed polyline is a LOOP.
        assertEquals(List.of(VectorLayer.FILL, VectorLayer.PATH, VectorLayer.TEXT, VectorLayer.SEGMENTS,
                VectorLayer.LOOP, VectorLayer.FILL), v.shapes().stream().map(VectorLayer.Shape::type).toList());
        assertEquals("hi", v.shapes().get(2).text());
        VectorLayer.Shape rect = v.shapes().get(0);
        assertEquals(List.of(VectorLayer.FILL, 3, 0xFF00FF00), List.of(rect.type(), rect.group(), rect.argb()));
        assertArrayEquals(new float[]{10, 20, 20, 20, 20, 30, 10, 30}, rect.pts());
        assertEquals(List.of(1f, 2f, false), List.of(v.groupDx(3), v.groupDy(3), v.groupVisible(3)));
        assertEquals(List.of(640, 480), List.of(v.spaceWidth(), v.spaceHeight()));
        call("clearGroup", 4);
        tick(1);
        // Clearing group 4 removes the five shapes drawn after setGroup(4), so only the rect in
        // group 3 remains.
        assertEquals(1, client().vector().shapeCount());
    }

    @Test
    void changesWaitForFlushWhenAutoFlushIsOff() throws Exception {
        build(MonitorContent.MONITOR.get(), 1, 1);
        call("setAutoFlush", false);
        assertArrayEquals(new Object[]{false}, call("isAutoFlush"));
        call("write", "A");
        // With auto flush off, ticks send nothing, and the client cell stays blank until flush.
        tick(2);
        assertEquals(' ', client().charAt(0, 0));
        call("flush");
        tick(1);
        assertEquals('A', client().charAt(0, 0));

        // A flush while the tick waits for the lock still goes out before the newer auto update.
        call("setAutoFlush", true);
        Thread ticking = new Thread(() -> tick(1));
        // Holding the screen's monitor makes the tick thread block on it, so every call in this
        // block runs while that tick waits.
        synchronized (screen()) {
            ticking.start();
            while (ticking.getState() != Thread.State.BLOCKED) Thread.onSpinWait();
            call("setCursorPos", 1, 1);
            call("write", "B");
            call("flush");
            call("setCursorPos", 1, 1);
            call("write", "C");
        }
        ticking.join();
        tick(1);
        // The client ends on the last write, C, so the flushed B did not land after the newer
        // update.
        assertEquals('C', client().charAt(0, 0));
    }

    @Test
    void changesReachTrackingPlayersAndNewWatchersGetASnapshot() throws Exception {
        build(MonitorContent.MONITOR.get(), 2, 1);
        call("write", "hi");
        tick(1);
        ServerPlayer far = server.join(new BlockPos(400, 64, 400));
        call("write", "!");
        tick(1);
        // A player out of range gets no block entity, and so no update.
        assertNull(far.client.clientLevel.getBlockEntity(origin));

        far.moveTo(new BlockPos(1, 64, 6));
        ScreenBuffer seen = ((MonitorBlockEntity) far.client.clientLevel.getBlockEntity(origin)).clientBuffer();
        // The "!" follows "hi", so it sits at column 2. The snapshot carries both writes.
        assertEquals(List.of((int) 'h', (int) '!'), List.of(seen.charAt(0, 0), seen.charAt(2, 0)));
        assertEquals('!', client().charAt(2, 0));

        // Bytes that are not a valid sync payload leave the client buffer unchanged.
        clientBe(origin).applySync(new byte[]{1, 2, 3});
        assertEquals('!', client().charAt(2, 0));
    }

    @Test
    void onlyTheOriginDrawsThePlateAndOverlayWithinViewDistance() throws Exception {
        build(MonitorContent.MONITOR.get(), 8, 1);
        call("write", "hi");
        tick(1);
        frames(1);
        // The first frame absorbs the initial drawing, and only the second frame's batches are
        // checked.
        drawn().clear();
        frames(1);
        List<Batch> plates = drawn().stream().filter(b -> b.type() == RenderType.textBackground() && hasColor(b, PLATE)).toList();
        assertEquals(1, plates.size());
        // Only the origin draws a plate, and its vertices reach x = 8, across all eight modules.
        assertEquals(8f, (float) plates.get(0).vertices().stream().mapToDouble(v -> v.x).max().getAsDouble());
        assertTrue(drawn().stream().anyMatch(b -> b.type() instanceof RenderType t && t.name.equals("text")
                && t.texture.getPath().startsWith("dynamic/monitor_")));

        // The view distance is measured to the nearest point of the whole screen.
        player.moveTo(new BlockPos(102, 64, 0));
        drawn().clear();
        frames(1);
        assertTrue(drawn().stream().anyMatch(b -> hasColor(b, PLATE)));
        // At x = 102 the plate is still drawn and at x = 106 it is not.
        player.moveTo(new BlockPos(106, 64, 0));
        drawn().clear();
        frames(1);
        assertFalse(drawn().stream().anyMatch(b -> hasColor(b, PLATE)));
        AABB box = new MonitorRenderer(null).getRenderBoundingBox(clientBe(origin));
        // The render box extends well beyond the origin block, so the renderer is not culled with
        // that single block.
        assertTrue(box.minX <= -16 && box.maxX >= 24);
    }

    @Test
    void frameStartRedrawsOnlyChangedBandsInPaletteColours() throws Exception {
        build(MonitorContent.MONITOR.get(), 1, 1);
        call("setBackgroundColour", 2048);
        call("write", "A");
        call("setPixel", 3, 100, 16384);
        call("setVectorColour", 0xFFFFFFFFL);
        call("fillPolygon", points(0, 0, 10, 0, 10, 10));
        tick(1);
        frames(2);
        Batch pixels = drawn().stream().filter(b -> b.type() == GameRenderer.getPositionTexShader()).findFirst().orElseThrow();
        DynamicTexture image = (DynamicTexture) RenderSystem.texture((Integer) pixels.texture());
        // The pixel texture holds the palette colour for index 15 at (3,100).
        assertEquals(0xFF4C4CCC, image.getPixels().getPixelRGBA(3, 100));
        assertTrue(drawn().stream().anyMatch(b -> b.type() == GameRenderer.getPositionColorShader() && hasColor(b, 0xFF3366CC)));
        assertTrue(mc.font.drawn.contains(new Font.Drawn("A", 0xFFF0F0F0)));
        assertTrue(drawn().stream().anyMatch(b -> b.type() == GameRenderer.getPositionColorShader() && hasColor(b, 0xFFFFFFFF)));
        assertTrue(drawn().stream().anyMatch(b -> b.type() instanceof RenderType t && t.name.equals("rennonor_monitors_vector")));

        call("setPixel", 3, 50, 1);
        tick(1);
        drawn().clear();
        frames(2);
        List<Batch> bands = drawn().stream().filter(b -> b.type() == GameRenderer.getPositionTexShader()).toList();
        // After one pixel changes, only one textured batch is drawn, and its vertices take just
        // two y values.
        assertEquals(1, bands.size());
        assertEquals(Set.of(100f, 102f), bands.get(0).vertices().stream().map(v -> v.y).collect(java.util.stream.Collectors.toSet()));

        // A change to the vector layer alone is redrawn too.
        call("clearVectors");
        tick(1);
        frames(1);
        drawn().clear();
        frames(1);
        // After clearVectors no vector batch is drawn, so a change to the vector layer alone
        // triggers a redraw.
        assertFalse(drawn().stream().anyMatch(b -> b.type() instanceof RenderType t && t.name.equals("rennonor_monitors_vector")));
    }

    @Test
    void aLinkedCassetteShowsItsFeedUntilTheSignalGoes() throws Exception {
        UUID feed = UUID.randomUUID();
        BroadcastManager feeds = BroadcastManager.getInstance(level);
        feeds.addFeed(feed, GlobalPos.of(Level.OVERWORLD, new BlockPos(500, 70, 500)), () -> new LiveFeedVideoSource(null));
        build(MonitorContent.MONITOR.get(), 2, 1);
        // The cassette goes onto the non-origin module but ends up on the origin, and the player's
        // hand is emptied.
        insertCassette(feed, origin.east());
        assertEquals(feed, serverBe(origin).feedId());
        assertTrue(player.getMainHandItem().isEmpty());
        assertEquals(VistaMod.CASSETTE_INSERT_SOUND.get(), level.sounds.get(0));
        tick(20);
        // The twenty ticks let the server notice the feed; after removeFeed the same wait clears
        // the signal.
        assertTrue(screen().hasSignal());
        frames(2);
        assertTrue(drawn().stream().anyMatch(b -> b.type() == RenderType.text(
                ResourceLocation.fromNamespaceAndPath("vista", "live_feed/" + feed))));

        feeds.removeFeed(feed);
        tick(20);
        assertFalse(screen().hasSignal());
        frames(1);
        // Without a signal the screen draws the no-signal message by its translation key.
        assertTrue(mc.font.drawn.contains(new Font.Drawn("message.rennonor_monitors.monitor.no_signal", 0xFFB0B0B0)));

        // Using the monitor with an empty hand ejects the cassette back into the inventory with
        // its feed link kept.
        player.use(origin.east(), InteractionHand.MAIN_HAND);
        assertEquals(List.of(feed), player.inventory.stream().map(s -> s.get(VistaMod.LINKED_FEED_COMPONENT.get())).toList());
        assertTrue(serverBe(origin).cassette().isEmpty());
        assertEquals(VistaMod.CASSETTE_EJECT_SOUND.get(), level.sounds.get(1));
    }

    @Test
    void vistaKeepsTheCameraOfASeenFeedMonitorStreaming() {
        UUID feed = UUID.randomUUID();
        BlockPos camera = new BlockPos(600, 70, 600);
        BroadcastManager.getInstance(level).addFeed(feed, GlobalPos.of(Level.OVERWORLD, camera), () -> null);
        build(MonitorContent.MONITOR.get(), 1, 1);
        insertCassette(feed, origin);
        // Watching a feed monitor adds the camera's chunk, keyed by its world position, to the
        // player's watched view finders.
        assertEquals(Set.of(GlobalPos.of(Level.OVERWORLD, new ChunkPos(camera).getWorldPosition())),
                ServerCameraChunkManager.findViewFindersWatchedBy(player));

        // A camera the player already sees needs nothing added.
        BroadcastManager.getInstance(level).addFeed(feed, GlobalPos.of(Level.OVERWORLD, new BlockPos(3, 64, 3)), () -> null);
        assertEquals(Set.of(), ServerCameraChunkManager.findViewFindersWatchedBy(player));
    }

    @Test
    void anotherModsVideoSourceIsDrawnAndCountsAsSignal() {
        // The origin is raised to y = 80, so this screen sits apart from the other tests' default
        // origin.
        origin = new BlockPos(0, 80, 0);
        build(MonitorContent.MONITOR.get(), 2, 1);
        ClientLevel clientLevel = player.client.clientLevel;
        ResourceLocation frame = ResourceLocation.fromNamespaceAndPath("test", "frame");
        int[] asked = new int[2];
        VideoSources.register(ResourceLocation.fromNamespaceAndPath("test", "jobs"), (l, pos, w, h) -> {
            asked[0] = w;
            asked[1] = h;
            // The source answers only for the client level, so the server level gets no frame.
            return l == clientLevel ? frame : null;
        });
        assertFalse(screen().hasSignal());
        frames(1);
        assertTrue(drawn().stream().anyMatch(b -> b.type() == RenderType.text(frame)));
        // Signal is reported only once a frame has drawn the foreign source.
        assertTrue(screen().hasSignal());
        assertArrayEquals(new int[]{2, 1}, VideoSources.screenBlocks(clientLevel, origin));
        assertNull(VideoSources.screenBlocks(clientLevel, origin.east()));
        // The source was asked for 256×128, that is 128 per block on a 2×1 screen.
        assertArrayEquals(new int[]{256, 128}, asked);

        VideoSources.setInsideForeignRender(() -> true);
        drawn().clear();
        frames(1);
        VideoSources.setInsideForeignRender(null);
        // While a foreign render is in progress, the monitor draws nothing at all.
        assertTrue(drawn().isEmpty());
    }

    @Test
    void anotherModsGuiDrawsTheScreenOverlay() throws Exception {
        build(MonitorContent.MONITOR.get(), 3, 2);
        call("setPixel", 0, 0, 1);
        call("drawRect", 0, 0, 10, 10, true);
        tick(1);
        ClientLevel clientLevel = player.client.clientLevel;
        // The overlay size is 128 per block, so a 3×2 screen gives 384×256.
        assertArrayEquals(new int[]{384, 256}, ScreenView.overlaySize(clientLevel, origin));
        GuiGraphics gui = new GuiGraphics();
        assertTrue(ScreenView.drawOverlay(gui, clientLevel, origin, 0, 0, 384, 256));
        frames(1);
        gui.blits.clear();
        assertTrue(ScreenView.drawOverlay(gui, clientLevel, origin, 0, 0, 384, 256));
        // After a frame the overlay draw gives two blits.
        assertEquals(2, gui.blits.size());

        assertFalse(ScreenView.drawOverlay(gui, clientLevel, origin.east(), 0, 0, 10, 10));
        assertNull(ScreenView.overlaySize(clientLevel, origin.east()));
        // Non-origin modules and the server level draw no overlay.
        assertFalse(ScreenView.drawOverlay(gui, level, origin, 0, 0, 10, 10));
        call("setVectorSpace", 640, 480);
        tick(1);
        // Once a vector space is set, the overlay size follows it instead of the block count.
        assertArrayEquals(new int[]{640, 480}, ScreenView.overlaySize(clientLevel, origin));
    }

    @Test
    void modulesSaveAndLoadTheirPlaceAndCassette() {
        UUID feed = UUID.randomUUID();
        build(MonitorContent.MONITOR.get(), 2, 1);
        insertCassette(feed, origin);
        for (BlockPos pos : List.of(origin, origin.east())) {
            MonitorBlockEntity saved = serverBe(pos);
            CompoundTag tag = saved.saveWithoutMetadata(level.registryAccess());
            MonitorBlockEntity loaded = new MonitorBlockEntity(pos, saved.getBlockState());
            loaded.loadWithComponents(tag, level.registryAccess());
            // A loaded module keeps its column, the 2×1 screen size, the origin position and the
            // feed.
            assertEquals(List.of(saved.xIndex(), 2, 1, origin), List.of(loaded.xIndex(), loaded.screenWidth(),
                    loaded.screenHeight(), loaded.originPos()));
            assertEquals(saved.feedId(), loaded.feedId());
        }
        // The client receives the same feed and indices through sync.
        assertEquals(feed, clientBe(origin).feedId());
        assertEquals(List.of(1, 2), List.of(clientBe(origin.east()).xIndex(), clientBe(origin.east()).screenWidth()));
    }

    @Test
    void stoppingTheServerForgetsScreensAndQueuedPasses() {
        build(MonitorContent.MONITOR.get(), 1, 1);
        place(MonitorContent.MONITOR.get(), origin.east());
        server.stopServer();
        // Stopping the server empties the ticker's screen list.
        assertFalse(MonitorTicker.screens().iterator().hasNext());
        tick(3);
        assertEquals(1, serverBe(origin.east()).screenWidth());
        // The module placed just before the stop never merges, so both stay one wide even after
        // further ticks.
        assertEquals(1, serverBe(origin).screenWidth());
    }
}
