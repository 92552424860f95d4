// Stand-in for the game's mark of blocks with a block entity (net.minecraft.world.level.block.EntityBlock); the stand-in keeps no block entities.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
