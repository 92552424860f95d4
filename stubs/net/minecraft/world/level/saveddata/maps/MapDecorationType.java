// Stand-in for the game's map marker kind (net.minecraft.world.level.saveddata.maps.MapDecorationType).
package net.minecraft.world.level.saveddata.maps;

public class MapDecorationType {
}
