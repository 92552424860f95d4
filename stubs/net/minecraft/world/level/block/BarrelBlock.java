// Stand-in for the game's barrel block (net.minecraft.world.level.block.BarrelBlock).
package net.minecraft.world.level.block;

public class BarrelBlock extends Block implements EntityBlock {
}
