// Stand-in for the game (Minecraft): a packet for a listener.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
