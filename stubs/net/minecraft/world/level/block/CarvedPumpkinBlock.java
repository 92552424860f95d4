// Stand-in for the game's carved pumpkin block (net.minecraft.world.level.block.CarvedPumpkinBlock).
package net.minecraft.world.level.block;

public class CarvedPumpkinBlock extends Block {
}
