// Stand-in for the game's lectern block (net.minecraft.world.level.block.LecternBlock).
package net.minecraft.world.level.block;

public class LecternBlock extends Block implements EntityBlock {
}
