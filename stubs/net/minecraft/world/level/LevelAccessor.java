// Stand-in for the game's level view used by block callbacks (net.minecraft.world.level.LevelAccessor).
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
}
