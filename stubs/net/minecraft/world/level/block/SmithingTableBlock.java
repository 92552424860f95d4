// Stand-in for the game's smithing table block (net.minecraft.world.level.block.SmithingTableBlock).
package net.minecraft.world.level.block;

public class SmithingTableBlock extends Block {
}
