// Stand-in for the game's set of one item per dye colour, as Items.WOOL and Items.CUSHION hold them.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

public final class ColoredItems<T extends Item> {
    private final Map<DyeColor, T> items = new EnumMap<>(DyeColor.class);

    ColoredItems(Function<DyeColor, T> factory) {
        for (DyeColor color : DyeColor.values()) {
            items.put(color, factory.apply(color));
        }
    }

    public T pick(DyeColor color) {
        return items.get(color);
    }

    public T white() {
        return pick(DyeColor.WHITE);
    }
}
