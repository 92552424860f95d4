// Stand-in for the game's potion type (net.minecraft.world.item.alchemy.Potion): a registered name.
package net.minecraft.world.item.alchemy;

/**
 * Has no name or effects, unlike the game's potion.
 */
public class Potion {
}
