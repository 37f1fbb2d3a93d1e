// Stand-in for the game (Minecraft): a stack of items with data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return item; }

    /**
     * A null item stands for empty here, where the game uses air.
     */
    public boolean isEmpty() { return item == null || count <= 0; }

    public boolean is(Item other) { return !isEmpty() && item == other; }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }

    public ItemStack copyWithCount(int n) {
        ItemStack s = new ItemStack(item, n);
        s.components.putAll(components);
        return s;
    }

    public ItemStack split(int n) {
        int k = Math.min(n, count);
        ItemStack s = copyWithCount(k);
        count -= k;
        return s;
    }

    /**
     * Stores the Item and component map as objects, not encoded ids, so the tag only works in
     * memory.
     */
    public Tag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putObject("id", item);
        tag.putInt("count", count);
        tag.putObject("components", new HashMap<>(components));
        return tag;
    }

    @SuppressWarnings("unchecked")
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        CompoundTag c = (CompoundTag) tag;
        if (!(c.getObject("id") instanceof Item item)) return Optional.empty();
        ItemStack s = new ItemStack(item, c.getInt("count"));
        s.components.putAll((Map<DataComponentType<?>, Object>) c.getObject("components"));
        return Optional.of(s);
    }
}
