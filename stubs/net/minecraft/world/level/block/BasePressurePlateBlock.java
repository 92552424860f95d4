// Stand-in for the game's pressure plate base (net.minecraft.world.level.block.BasePressurePlateBlock).
package net.minecraft.world.level.block;

public abstract class BasePressurePlateBlock extends Block {
}
