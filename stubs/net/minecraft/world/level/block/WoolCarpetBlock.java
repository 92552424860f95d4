// Stand-in for the game's wool carpet (net.minecraft.world.level.block.WoolCarpetBlock).
package net.minecraft.world.level.block;

public class WoolCarpetBlock extends Block {
}
