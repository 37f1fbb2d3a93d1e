// Stand-in for the game (Minecraft): the game's resources.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
