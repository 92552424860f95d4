// Stand-in for the game's tripwire (net.minecraft.world.level.block.TripWireBlock).
package net.minecraft.world.level.block;

public class TripWireBlock extends Block {
}
