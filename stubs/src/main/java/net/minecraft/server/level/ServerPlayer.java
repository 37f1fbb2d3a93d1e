// Stand-in for the game (Minecraft): a player on the server, linked to its client.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    /** This player's client. */
    public final LocalPlayer client;
    private final Set<ChunkPos> sentChunks = new HashSet<>();

    /**
     * Builds its own client player and sets it as the client's player and level, so the latest one
     * made wins; the game's server player has no client.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, BlockPos pos) {
        super(level);
        this.server = server;
        this.client = new LocalPlayer(new ClientLevel(level.dimension()));
        this.position = pos;
        Minecraft.getInstance().level = client.clientLevel;
        Minecraft.getInstance().player = client;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }

    public ChunkTrackingView getChunkTrackingView() {
        return new ChunkTrackingView(new ChunkPos(position), server.viewDistance);
    }

    public boolean isWatching(Level level, ChunkPos chunk) {
        return level == this.level && sentChunks.contains(chunk);
    }

    /** Moves the player; chunks that come into view are sent to its client. */
    public void moveTo(BlockPos pos) {
        position = pos;
        client.position = pos;
        ChunkTrackingView view = getChunkTrackingView();
        sentChunks.removeIf(c -> !view.isInViewDistance(c.x, c.z));
        for (LevelChunk chunk : level.getChunkSource().chunks()) {
            if (view.isInViewDistance(chunk.pos.x, chunk.pos.z) && sentChunks.add(chunk.pos)) {
                chunk.states.keySet().forEach(this::sendBlock);
                NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(this, chunk));
            }
        }
    }

    void sendBlock(BlockPos pos) {
        // Writes straight into the client level rather than sending a packet as the game does.
        client.clientLevel.setBlock(pos, level.getBlockState(pos), 3);
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) {
            BlockEntity copy = client.clientLevel.getBlockEntity(pos);
            if (copy != null) copy.loadWithComponents(be.getUpdateTag(level.registryAccess()), level.registryAccess());
        }
    }

    void sendBlockEntity(BlockEntity be) {
        BlockEntity copy = client.clientLevel.getBlockEntity(be.getBlockPos());
        if (copy != null && be.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket p) {
            copy.loadWithComponents(p.getTag(), level.registryAccess());
        }
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        super.setItemInHand(hand, stack);
        client.setItemInHand(hand, stack);
    }

    /** Places the block of the item in the main hand at {@code pos}. */
    public void place(BlockPos pos) {
        // Calls BlockItem.place directly, skipping the game's useOn step.
        if (getMainHandItem().getItem() instanceof BlockItem item) item.place(new BlockPlaceContext(this, pos));
    }

    /** Uses the block at {@code pos} with a hand, as Minecraft's game mode does. */
    public void use(BlockPos pos, InteractionHand hand) {
        BlockState state = level.getBlockState(pos);
        // The hit side is always UP, whatever the player's aim.
        BlockHitResult hit = new BlockHitResult(pos, Direction.UP);
        ItemInteractionResult r = state.useItemOn(getItemInHand(hand), level, this, hand, hit);
        if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
            state.useWithoutItem(level, this, hit);
        }
        client.setItemInHand(hand, getItemInHand(hand));
    }
}
