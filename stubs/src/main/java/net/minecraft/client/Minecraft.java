// Stand-in for the game (Minecraft): the client; a frame posts the frame event, then renders block entities.
package net.minecraft.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * A frame binds the main target, posts the frame-start event, then renders the block entities of
 * every loaded chunk with one cached renderer per type, and draws the shared buffers once at the
 * end.
 */
public class Minecraft {
    public static final boolean ON_OSX = false;
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    private final RenderTarget mainTarget = new RenderTarget(854, 480);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public static Minecraft getInstance() { return INSTANCE; }

    public TextureManager getTextureManager() { return textureManager; }

    public RenderTarget getMainRenderTarget() { return mainTarget; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    /** One frame: the frame-start event, then every block entity in view, drawn into the main target. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void renderFrame() {
        mainTarget.bindWrite(true);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        BlockPos p = player.blockPosition();
        // The eye sits 1.6 above the block's floor at its center, where Minecraft uses the
        // player's exact position and a 1.62 eye height.
        Vec3 camera = new Vec3(p.getX() + 0.5, p.getY() + 1.6, p.getZ() + 0.5);
        for (LevelChunk chunk : List.copyOf(level.getChunkSource().chunks())) {
            for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                BlockEntityRendererProvider provider = BlockEntityRenderers.PROVIDERS.get(be.getType());
                if (provider == null) continue;
                BlockEntityRenderer r = renderers.computeIfAbsent(be.getType(),
                        t -> provider.create(new BlockEntityRendererProvider.Context()));
                if (!r.shouldRender(be, camera)) continue;
                PoseStack pose = new PoseStack();
                // Poses are in absolute world coordinates, not camera-relative as in Minecraft,
                // and light is always full bright instead of the block's own.
                pose.translate(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ());
                r.render(be, 0f, pose, buffers, LightTexture.FULL_BRIGHT, 0);
            }
        }
        buffers.endBatch();
    }
}
