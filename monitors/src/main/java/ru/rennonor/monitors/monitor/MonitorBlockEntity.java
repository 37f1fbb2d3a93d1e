package ru.rennonor.monitors.monitor;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import ru.rennonor.monitors.MonitorsMod;
import ru.rennonor.monitors.client.MonitorRenderCache;
import ru.rennonor.monitors.compat.ModPresence;
import ru.rennonor.monitors.compat.vista.VistaCompat;

/**
 * One physical module of a monitor. A module knows only its own place in the
 * formed rectangle; the shared screen is created by the origin module and
 * found by the others through {@link #originPos()}.
 */
public class MonitorBlockEntity extends BlockEntity {

    private int xIndex;
    private int yIndex;
    private int screenW = 1;
    private int screenH = 1;
    /**
     * The inserted cassette, or empty. Only the origin's cassette drives the
     * screen; swapping it re-links the screen's feed.
     */
    private ItemStack cassette = ItemStack.EMPTY;

    // server side
    @Nullable private volatile MonitorScreen screen;
    private int resolveCooldown;
    private final Map<Object, ScreenEventSink> eventSinks = new ConcurrentHashMap<>();
    /** Owning peripheral, if any. */
    @Nullable public Object peripheral;

    // client side
    @Nullable private ScreenBuffer clientBuffer;
    /** Client-render handle, released through {@link MonitorRenderCache}. */
    @Nullable public Object renderCache;

    public MonitorBlockEntity(BlockPos pos, BlockState state) {
        super(MonitorContent.MONITOR_BE.get(), pos, state);
    }

    // --- layout ---

    public Direction facing() {
        return getBlockState().getValue(MonitorBlock.FACING);
    }

    public int xIndex() { return xIndex; }

    public int yIndex() { return yIndex; }

    public int screenWidth() { return screenW; }

    public int screenHeight() { return screenH; }

    public boolean isOrigin() { return xIndex == 0 && yIndex == 0; }

    /** Position of the origin module of this module's rectangle. */
    public BlockPos originPos() {
        return MonitorFormation.originOf(worldPosition, facing(), xIndex, yIndex);
    }

    /**
     * Sets the module's place in its formed rectangle. Drops the current screen
     * only when something actually changed.
     *
     * @return true when the layout changed
     */
    boolean setLayout(int x, int y, int w, int h) {
        if (x == xIndex && y == yIndex && w == screenW && h == screenH) return false;
        xIndex = x;
        yIndex = y;
        screenW = w;
        screenH = h;
        dropScreen();
        syncToClients();
        return true;
    }

    // --- cassette (the signal source) ---

    public ItemStack cassette() {
        return cassette;
    }

    /** True when Vista is present and this stack is a linked feed cassette. */
    public static boolean isLinkedCassette(ItemStack stack) {
        return ModPresence.VISTA && VistaCompat.isLinkedCassette(stack);
    }

    /** The linked feed of this module's cassette, or null. */
    @Nullable
    public UUID feedId() {
        return ModPresence.VISTA && !cassette.isEmpty() ? VistaCompat.feedId(cassette) : null;
    }

    /**
     * Swaps the cassette and returns the old one. On the origin the screen's
     * feed is re-linked to the new cassette.
     */
    ItemStack swapCassette(ItemStack stack) {
        ItemStack old = cassette;
        cassette = stack;
        MonitorScreen current = screen;
        if (current != null && isOrigin()) {
            current.feed = feedId();
        }
        syncToClients();
        return old;
    }

    // --- server-side screen ---

    @Nullable
    public MonitorScreen screen() {
        MonitorScreen current = screen;
        return current != null && current.isValid() ? current : null;
    }

    Collection<ScreenEventSink> eventSinks() {
        return eventSinks.values();
    }

    /** Registers an event sink under {@code key}. */
    public void addEventSink(Object key, ScreenEventSink sink) {
        eventSinks.put(key, sink);
    }

    /** Unregisters the event sink under {@code key}. */
    public void removeEventSink(Object key) {
        eventSinks.remove(key);
    }

    private void dropScreen() {
        MonitorScreen dropped = screen;
        screen = null;
        resolveCooldown = 0;
        if (dropped == null) return;
        if (dropped.origin.equals(worldPosition)) {
            // this BE owns the screen - drop it out of the ticker
            dropped.invalidate();
            MonitorTicker.unregister(dropped);
        } else {
            dropped.removeMember(this);
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MonitorBlockEntity be) {
        MonitorScreen current = be.screen;
        if (current != null && current.isValid()) return;

        // retry resolving only every few ticks
        if (--be.resolveCooldown > 0) return;
        be.resolveCooldown = 10;
        be.resolveScreen((ServerLevel) level);
    }

    private void resolveScreen(ServerLevel level) {
        if (isOrigin()) {
            MonitorScreen created = new MonitorScreen(level, worldPosition, facing(), screenW, screenH);
            created.feed = feedId();
            screen = created;
            MonitorTicker.register(created);
            created.addMember(this);
            return;
        }

        BlockPos originPos = originPos();
        if (!level.isLoaded(originPos)) return; // the origin chunk may not be loaded
        if (level.getBlockEntity(originPos) instanceof MonitorBlockEntity ob
                && ob.facing() == facing() && ob.isOrigin()
                && ob.screenW == screenW && ob.screenH == screenH) {
            MonitorScreen shared = ob.screen();
            if (shared == null) {
                resolveCooldown = 2; // origin not resolved yet
                return;
            }
            screen = shared;
            shared.addMember(this);
        } else {
            // the rectangle changed under us - ask formation to settle it
            MonitorFormation.schedule(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) {
            dropScreen();
        } else if (renderCache != null) {
            MonitorRenderCache.release(this);
        }
    }

    // --- client-side screen ---

    public ScreenBuffer clientBuffer() {
        if (clientBuffer == null) {
            clientBuffer = new ScreenBuffer(screenW, screenH);
        }
        return clientBuffer;
    }

    /** Client: applies a sync packet; a malformed one is logged and ignored. */
    public void applySync(byte[] data) {
        try {
            clientBuffer().readUpdate(data);
        } catch (Exception e) {
            MonitorsMod.LOG.warn("[malachite_monitors] bad monitor packet at {}: {}", worldPosition, e.toString());
        }
    }

    private void syncToClients() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("sx", xIndex);
        tag.putInt("sy", yIndex);
        tag.putInt("sw", screenW);
        tag.putInt("sh", screenH);
        if (!cassette.isEmpty()) {
            tag.put("cassette", cassette.save(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        xIndex = tag.getInt("sx");
        yIndex = tag.getInt("sy");
        screenW = Math.max(1, Math.min(ScreenBuffer.MAX_BLOCKS_W, tag.contains("sw") ? tag.getInt("sw") : 1));
        screenH = Math.max(1, Math.min(ScreenBuffer.MAX_BLOCKS_H, tag.contains("sh") ? tag.getInt("sh") : 1));
        cassette = tag.contains("cassette", Tag.TAG_COMPOUND)
                ? ItemStack.parse(registries, tag.getCompound("cassette")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
