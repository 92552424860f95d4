// Stand-in for the game's mushroom block (net.minecraft.world.level.block.MushroomBlock).
package net.minecraft.world.level.block;

public class MushroomBlock extends Block implements BonemealableBlock {
}
