// Stand-in for the game (Minecraft): a world of chunks holding block states and block entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapability;

public class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final ChunkSource chunkSource = new ChunkSource(chunks);
    /** Item stacks dropped into the world, in order. */
    public final List<ItemStack> drops = new ArrayList<>();
    /** Sounds played, in order. */
    public final List<SoundEvent> sounds = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public HolderLookup.Provider registryAccess() { return REGISTRIES; }

    public ChunkSource getChunkSource() { return chunkSource; }

    public LevelChunk getChunkAt(BlockPos pos) { return chunks.get(new ChunkPos(pos)); }

    public boolean isLoaded(BlockPos pos) { return getChunkAt(pos) != null; }

    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk c = getChunkAt(pos);
        BlockState s = c == null ? null : c.states.get(pos);
        // Unloaded chunks read as air here; the game's server level loads the chunk instead.
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk c = getChunkAt(pos);
        return c == null ? null : c.getBlockEntity(pos);
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** As Minecraft's chunk does: removal hook, block entity swap, placement hook, then the ticker. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Makes the chunk on first write and always returns true; the game returns false outside
        // build height or when the state is unchanged.
        LevelChunk chunk = chunks.computeIfAbsent(new ChunkPos(pos), LevelChunk::new);
        BlockState old = getBlockState(pos);
        if (state.is(Blocks.AIR)) chunk.states.remove(pos); else chunk.states.put(pos, state);
        if (!isClientSide) old.onRemove(this, pos, state, false);
        BlockEntity oldBe = chunk.blockEntities.get(pos);
        if (oldBe != null && !old.is(state.getBlock())) {
            chunk.blockEntities.remove(pos);
            chunk.tickers.remove(pos);
            oldBe.setRemoved();
        }
        if (!isClientSide) state.onPlace(this, pos, old, false);
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = chunk.blockEntities.get(pos);
            if (be == null) {
                be = eb.newBlockEntity(pos, state);
                be.setLevel(this);
                chunk.blockEntities.put(pos, be);
            } else {
                be.setBlockState(state);
            }
            @SuppressWarnings("unchecked")
            BlockEntityTicker<BlockEntity> ticker = eb.getTicker(this, state, (BlockEntityType<BlockEntity>) be.getType());
            if (ticker != null) chunk.tickers.put(pos, ticker); else chunk.tickers.remove(pos);
        }
        // Flags are ignored: no neighbour updates and no sendBlockUpdated call, while the game
        // does both for UPDATE_ALL.
        blockChanged(pos, chunk);
        return true;
    }

    /** Hook for the server level to tell the players watching this chunk. */
    protected void blockChanged(BlockPos pos, LevelChunk chunk) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void tickBlockEntities() {
        for (LevelChunk chunk : List.copyOf(chunks.values())) {
            for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> e : List.copyOf(chunk.tickers.entrySet())) {
                BlockEntity be = chunk.blockEntities.get(e.getKey());
                if (be != null && !be.isRemoved()) e.getValue().tick(this, e.getKey(), be.getBlockState(), be);
            }
        }
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only records the sound; nothing is played or sent to players.
        sounds.add(sound);
    }

    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, C context) {
        BlockEntity be = getBlockEntity(pos);
        // Needs a block entity here; NeoForge asks the providers registered for the block, which
        // may answer without one.
        return be == null ? null : cap.get(be, context);
    }
}
