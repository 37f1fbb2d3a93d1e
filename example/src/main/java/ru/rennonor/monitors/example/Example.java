/*
 * Runs a headless round trip of the monitor mod: it loads the mods, has a player place a 3 by 2
 * wall of monitors, and drives the screen through computer calls. It then ticks the server,
 * renders client frames and prints what the client-side buffer and font received. Each later step
 * depends on the ones before it.
 */
package ru.rennonor.monitors.example;

import java.util.Arrays;
import java.util.Map;

import dan200.computercraft.shared.computer.core.ServerComputer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;

import ru.rennonor.monitors.monitor.MonitorBlockEntity;
import ru.rennonor.monitors.monitor.MonitorContent;
import ru.rennonor.monitors.monitor.ScreenBuffer;

/**
 * The game's part: the stand-in game loads the mod, a player builds a 3×2 screen, a computer
 * writes on it, and the client shows what arrived.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        ModLoader.load("computercraft", "vista");
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = server.join(new BlockPos(1, 64, 5));

        // The player looks north, so the monitors it places face south, towards it.
        player.facing = Direction.NORTH;
        // Six monitors, one for each position the 3 by 2 loop below places.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MonitorContent.MONITOR.get().asItem(), 6));
        for (int y = 64; y < 66; y++) {
            for (int x = 0; x < 3; x++) {
                player.place(new BlockPos(x, y, 0));
            }
        }
        ServerComputer computer = new ServerComputer();
        computer.attach(level, new BlockPos(2, 65, 0), Direction.EAST);
        for (int i = 0; i < 3; i++) {
            server.tickServer();
        }

        computer.call("setTextScale", 1.5);
        computer.call("setTextColour", 16.0);
        computer.call("setCursorPos", 2.0, 2.0);
        computer.call("write", "Hello from CC");
        computer.call("drawLine", 0.0, 100.0, 383.0, 100.0, 16384.0);
        computer.call("setVectorColour", (double) 0xFF33CCFFL);
        // Keys 1 to 6 hold flat x, y pairs, which gives the triangle (40, 150), (120, 150), (80,
        // 230).
        computer.call("fillPolygon", Map.of(1.0, 40.0, 2.0, 150.0, 3.0, 120.0, 4.0, 150.0, 5.0, 80.0, 6.0, 230.0));
        computer.call("drawText", 200.0, 200.0, "vector text", 20.0, 1.0);
        server.tickServer();
        Minecraft mc = Minecraft.getInstance();
        // Two frames are needed: the first frame's render only queues the monitor for an update,
        // and the start of the next frame performs the redraw that feeds the font.
        mc.renderFrame();
        mc.renderFrame();

        // The lower-left block is the origin, the only block that holds and draws the whole
        // screen.
        MonitorBlockEntity origin = (MonitorBlockEntity) mc.level.getBlockEntity(new BlockPos(0, 64, 0));
        ScreenBuffer screen = origin.clientBuffer();
        System.out.printf("screen: %dx%d blocks, %dx%d characters, %dx%d pixels%n", screen.blocksW(), screen.blocksH(),
                screen.cols(), screen.rows(), screen.pixelWidth(), screen.pixelHeight());
        StringBuilder row = new StringBuilder();
        for (int x = 0; x < screen.cols(); x++) {
            // Row index 1 is the second character row, where setCursorPos(2, 2) put the text.
            row.appendCodePoint(screen.charAt(x, 1));
        }
        System.out.println("text row 2: \"" + row.toString().strip() + "\"");
        System.out.println("font drew: " + mc.font.drawn.stream().map(Font.Drawn::text).toList());
        int lit = 0;
        for (int x = 0; x < screen.pixelWidth(); x++) {
            // Pixel value 15 is palette entry 14, because the render cache maps value v to entry v
            // - 1; that is the entry drawLine's colour 16384 (2 to the 14th) selects.
            lit += screen.pixel(x, 100) == 15 ? 1 : 0;
        }
        System.out.println("pixel row 100: " + lit + " red pixels");
        System.out.println("vector shapes: " + screen.vector().shapeCount() + ", " + screen.vector().pointCount() + " points");
        computer.events.forEach(e -> System.out.println("computer event: " + Arrays.toString(e)));
    }
}
