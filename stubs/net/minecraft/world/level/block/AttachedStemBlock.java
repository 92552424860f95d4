// Stand-in for the game's attached stem block (net.minecraft.world.level.block.AttachedStemBlock).
package net.minecraft.world.level.block;

public class AttachedStemBlock extends Block {
}
