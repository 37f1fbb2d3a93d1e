// Stand-in for Vista: its cassette item, linked-feed component and cassette sounds.
package net.mehvahdjukaar.vista;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;

/**
 * Each supplier returns one fixed instance, made without any registry.
 */
public final class VistaMod {
    private static final Item CASSETTE = new Item(new Item.Properties());
    private static final DataComponentType<UUID> LINKED_FEED = new DataComponentType<>();
    private static final SoundEvent INSERT = new SoundEvent(ResourceLocation.fromNamespaceAndPath("vista", "cassette_insert"));
    private static final SoundEvent EJECT = new SoundEvent(ResourceLocation.fromNamespaceAndPath("vista", "cassette_eject"));

    public static final Supplier<Item> HOLLOW_CASSETTE = () -> CASSETTE;
    public static final Supplier<DataComponentType<UUID>> LINKED_FEED_COMPONENT = () -> LINKED_FEED;
    public static final Supplier<SoundEvent> CASSETTE_INSERT_SOUND = () -> INSERT;
    public static final Supplier<SoundEvent> CASSETTE_EJECT_SOUND = () -> EJECT;
}
