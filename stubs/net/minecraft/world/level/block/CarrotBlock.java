// Stand-in for the game's carrot crop block (net.minecraft.world.level.block.CarrotBlock).
package net.minecraft.world.level.block;

public class CarrotBlock extends CropBlock {
}
