// Stand-in for the game (Minecraft): who asks for a shape.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
