// Stand-in for the game (Minecraft): registry lookups, which the stand-in's saving does not need.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
