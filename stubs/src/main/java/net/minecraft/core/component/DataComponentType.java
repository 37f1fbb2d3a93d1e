// Stand-in for the game (Minecraft): a kind of data an item stack carries.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
