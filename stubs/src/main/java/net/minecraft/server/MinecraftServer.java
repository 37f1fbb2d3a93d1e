// Stand-in for the game (Minecraft): a server with levels and players that ticks on demand.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    /** View distance in chunks, a square around the player's chunk. */
    public int viewDistance = 4;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    public final List<ServerPlayer> players = new ArrayList<>();

    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    /** A player joins at {@code pos}, with a client of its own that gets the chunks in view. */
    public ServerPlayer join(BlockPos pos) {
        ServerPlayer player = new ServerPlayer(this, overworld(), pos);
        players.add(player);
        player.moveTo(pos);
        return player;
    }

    public void tickServer() {
        for (ServerLevel level : levels.values()) level.tickBlockEntities();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }
}
