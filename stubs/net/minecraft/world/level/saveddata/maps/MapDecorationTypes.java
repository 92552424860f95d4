// Stand-in for the game's map marker kinds (net.minecraft.world.level.saveddata.maps.MapDecorationTypes).
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

public final class MapDecorationTypes {
    private MapDecorationTypes() {}

    public static final Holder<MapDecorationType> RED_X = Holder.direct(new MapDecorationType());
}
