// Stand-in for the game (Minecraft): draws a block entity each frame.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game's interface, where every method but render has a default body, each method here
 * must be implemented.
 */
public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);

    boolean shouldRenderOffScreen(T be);

    int getViewDistance();

    boolean shouldRender(T be, Vec3 cameraPos);

    AABB getRenderBoundingBox(T be);
}
