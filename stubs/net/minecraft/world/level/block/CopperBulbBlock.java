// Stand-in for the game's copper bulb (net.minecraft.world.level.block.CopperBulbBlock).
package net.minecraft.world.level.block;

public class CopperBulbBlock extends Block {
}
