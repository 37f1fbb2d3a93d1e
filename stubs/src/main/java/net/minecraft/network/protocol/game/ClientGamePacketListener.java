// Stand-in for the game (Minecraft): the client's play listener.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
