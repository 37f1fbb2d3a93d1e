// Stand-in for the game (NeoForge): sends a payload through its codec to players' clients.
package net.neoforged.neoforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Encodes, decodes and runs the client handler at once in the calling thread, where NeoForge sends
 * over the network.
 */
public final class PacketDistributor {
    public static <T extends CustomPacketPayload> void sendToPlayer(ServerPlayer player, T payload) {
        PayloadRegistrar.Registration<T> r = PayloadRegistrar.get(payload.type());
        FriendlyByteBuf buf = new FriendlyByteBuf();
        r.codec().encode(buf, payload);
        r.handler().handle(r.codec().decode(buf), new IPayloadContext(player.client));
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload) {
        for (ServerPlayer p : level.getServer().players) {
            if (p.isWatching(level, chunk)) sendToPlayer(p, payload);
        }
    }
}
