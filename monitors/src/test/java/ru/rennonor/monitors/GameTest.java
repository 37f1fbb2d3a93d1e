package ru.rennonor.monitors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.blaze3d.vertex.BufferUploader;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.shared.computer.core.ServerComputer;

import net.mehvahdjukaar.vista.VistaMod;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;

import ru.rennonor.monitors.monitor.MonitorBlockEntity;
import ru.rennonor.monitors.monitor.MonitorScreen;
import ru.rennonor.monitors.monitor.ScreenBuffer;

/**
 * The stand-in game with the mod loaded, as the example starts it: a fresh server with one level,
 * a player with its client, and a computer to attach.
 */
public abstract class GameTest {

    static {
        try {
            ModLoader.load("computercraft", "vista");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected BlockPos origin = new BlockPos(0, 64, 0);
    protected final MinecraftServer server = new MinecraftServer();
    protected final ServerLevel level = server.overworld();
    protected final ServerPlayer player = server.join(new BlockPos(1, 64, 6));
    protected final Minecraft mc = Minecraft.getInstance();
    protected final ServerComputer computer = new ServerComputer();

    protected GameTest() {
        // The player looks north, so monitors face south and grow to the east.
        player.facing = Direction.NORTH;
        // Redraws a previous test left queued happen now, not in this test's frames.
        mc.renderFrame();
        BufferUploader.DRAWN.clear();
        mc.font.drawn.clear();
    }

    @AfterEach
    void stopServer() {
        server.stopServer();
    }

    protected void place(Block block, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block.asItem()));
        player.place(pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** A w×h screen from {@link #origin}, with the computer attached to the origin module. */
    protected void build(Block block, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                place(block, origin.east(x).above(y));
            }
        }
        computer.attach(level, origin, Direction.EAST);
        tick(3);
    }

    protected void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
        }
    }

    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            mc.renderFrame();
        }
    }

    /** Calls the peripheral as Lua would: numbers arrive as doubles. */
    protected Object[] call(String function, Object... args) throws LuaException {
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Number n && !(args[i] instanceof Double)) args[i] = n.doubleValue();
        }
        return computer.call(function, args);
    }

    protected MonitorBlockEntity serverBe(BlockPos pos) {
        return (MonitorBlockEntity) level.getBlockEntity(pos);
    }

    protected MonitorBlockEntity clientBe(BlockPos pos) {
        return (MonitorBlockEntity) player.client.clientLevel.getBlockEntity(pos);
    }

    protected MonitorScreen screen() {
        return serverBe(origin).screen();
    }

    protected ScreenBuffer client() {
        return clientBe(origin).clientBuffer();
    }

    protected static ItemStack cassette(UUID feed) {
        ItemStack stack = new ItemStack(VistaMod.HOLLOW_CASSETTE.get());
        stack.set(VistaMod.LINKED_FEED_COMPONENT.get(), feed);
        return stack;
    }

    /** A Lua list of numbers. */
    protected static Map<Double, Double> points(double... xy) {
        Map<Double, Double> t = new HashMap<>();
        for (int i = 0; i < xy.length; i++) t.put(i + 1.0, xy[i]);
        return t;
    }

    protected static List<BufferUploader.Batch> drawn() {
        return BufferUploader.DRAWN;
    }
}
