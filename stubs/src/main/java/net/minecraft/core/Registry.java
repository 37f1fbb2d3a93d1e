// Stand-in for the game (Minecraft): a registry, known here only by its key.
package net.minecraft.core;

public interface Registry<T> {
}
