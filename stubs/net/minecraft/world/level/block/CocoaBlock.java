// Stand-in for the game's cocoa block (net.minecraft.world.level.block.CocoaBlock).
package net.minecraft.world.level.block;

public class CocoaBlock extends Block implements BonemealableBlock {
}
