// Stand-in for the game (Minecraft): one quad of a model, its four corners.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public record BakedQuad(float[][] corners, Direction direction) {
}
