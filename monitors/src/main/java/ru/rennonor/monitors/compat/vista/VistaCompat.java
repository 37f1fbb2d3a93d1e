/*
 * Thin static wrappers over Vista's registered objects. They cover three jobs: matching the hollow
 * cassette item, reading the linked feed UUID component from a stack, and asking Vista's
 * BroadcastManager whether a feed still has a location. They also play the cassette insert and
 * eject sounds at a block.
 */
package ru.rennonor.monitors.compat.vista;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mehvahdjukaar.vista.VistaMod;
import net.mehvahdjukaar.vista.common.broadcast.BroadcastManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Vista integration for monitor cassettes. Callers guard every method here
 * with {@code ModPresence.VISTA}.
 */
public final class VistaCompat {

    private VistaCompat() {}

    public static boolean isHollowCassette(ItemStack stack) {
        return stack.is((Item) VistaMod.HOLLOW_CASSETTE.get());
    }

    /** True for a hollow cassette that carries a linked feed component. */
    public static boolean isLinkedCassette(ItemStack stack) {
        // The item check runs first, so the component lookup only matters for a hollow cassette. A
        // hollow cassette with no component still yields false.
        return isHollowCassette(stack) && stack.get((DataComponentType) VistaMod.LINKED_FEED_COMPONENT.get()) != null;
    }

    @Nullable
    public static UUID feedId(ItemStack cassette) {
        // Yields null when the stack has no linked feed component.
        return (UUID) cassette.get((DataComponentType) VistaMod.LINKED_FEED_COMPONENT.get());
    }

    /** True while Vista knows a location for this feed id. */
    public static boolean feedExists(ServerLevel level, UUID feed) {
        return BroadcastManager.getInstance(level).getFeedLocationById(feed) != null;
    }

    public static void playInsertSound(Level level, BlockPos pos) {
        // A null player sends the sound to every nearby listener, including the one who acted, at
        // volume and pitch 1.
        level.playSound(null, pos, (SoundEvent) VistaMod.CASSETTE_INSERT_SOUND.get(), SoundSource.BLOCKS, 1f, 1f);
    }

    public static void playEjectSound(Level level, BlockPos pos) {
        level.playSound(null, pos, (SoundEvent) VistaMod.CASSETTE_EJECT_SOUND.get(), SoundSource.BLOCKS, 1f, 1f);
    }
}
