// Stand-in for the game's block state chooser (net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider).
package net.minecraft.world.level.levelgen.feature.stateproviders;

public abstract class BlockStateProvider {
}
