// Stand-in for the game's powered rail (net.minecraft.world.level.block.PoweredRailBlock).
package net.minecraft.world.level.block;

public class PoweredRailBlock extends Block {
}
