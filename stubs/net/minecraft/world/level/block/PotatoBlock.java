// Stand-in for the game's potato crop block (net.minecraft.world.level.block.PotatoBlock).
package net.minecraft.world.level.block;

public class PotatoBlock extends CropBlock {
}
