// Stand-in for the game's stained glass pane (net.minecraft.world.level.block.StainedGlassPaneBlock).
package net.minecraft.world.level.block;

public class StainedGlassPaneBlock extends IronBarsBlock {
}
