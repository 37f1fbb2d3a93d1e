// Stand-in for the game (Minecraft): a block state property over enum values.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> {
    public final String name;
    public final T[] values;

    protected EnumProperty(String name, T[] values) {
        this.name = name;
        this.values = values;
    }
}
