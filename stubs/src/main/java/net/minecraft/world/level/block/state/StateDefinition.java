// Stand-in for the game (Minecraft): the properties a block's states have.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class StateDefinition<O, S> {
    private final BlockState any;

    private StateDefinition(BlockState any) {
        this.any = any;
    }

    @SuppressWarnings("unchecked")
    public S any() { return (S) any; }

    public static final class Builder<O, S> {
        private final Block owner;
        private final Map<EnumProperty<?>, Object> values = new HashMap<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(EnumProperty<?>... properties) {
            // Keeps only each property's first value; Minecraft builds every value combination and
            // rejects a property added twice.
            for (EnumProperty<?> p : properties) values.put(p, p.values[0]);
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>(new BlockState(owner, values));
        }
    }
}
