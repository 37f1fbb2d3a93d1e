// Stand-in for the game (Minecraft): a saved value.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_COMPOUND = 10;
}
