// Stand-in for the game (Minecraft): how the chunk renderer draws a block.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
