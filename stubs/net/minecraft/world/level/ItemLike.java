// Stand-in for the game's "anything that names an item" (net.minecraft.world.level.ItemLike); nothing of it is called.
package net.minecraft.world.level;

public interface ItemLike {
}
