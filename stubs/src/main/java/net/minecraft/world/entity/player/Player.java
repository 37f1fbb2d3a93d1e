// Stand-in for the game (Minecraft): a player with two hands and an inventory.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player {
    public static final int INVENTORY_SIZE = 36;

    protected Level level;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    /** Direction the player looks in, horizontally. */
    public Direction facing = Direction.NORTH;
    public BlockPos position = new BlockPos(0, 0, 0);
    public final List<ItemStack> inventory = new ArrayList<>();

    protected Player(Level level) {
        this.level = level;
    }

    public Level level() { return level; }

    public Direction getDirection() { return facing; }

    public BlockPos blockPosition() { return position; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack;
    }

    public ItemStack getMainHandItem() { return mainHand; }

    public ItemStack getOffhandItem() { return offHand; }

    /** False when the inventory is full. */
    public boolean addItem(ItemStack stack) {
        // Never merges stacks, unlike the game's inventory, so each call fills one of the 36
        // slots.
        if (inventory.size() >= INVENTORY_SIZE) return false;
        inventory.add(stack);
        return true;
    }

    public void drop(ItemStack stack, boolean includeThrowerName) {
        // Records the stack in level.drops instead of spawning an item entity.
        level.drops.add(stack);
    }
}
