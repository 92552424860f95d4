// Stand-in for the game's campfire block (net.minecraft.world.level.block.CampfireBlock).
package net.minecraft.world.level.block;

public class CampfireBlock extends Block implements EntityBlock {
}
