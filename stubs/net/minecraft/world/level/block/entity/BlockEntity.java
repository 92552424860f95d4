// Stand-in for the game's block entity (net.minecraft.world.level.block.entity.BlockEntity).
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
