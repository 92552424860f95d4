// Stand-in for the game's enchantment (net.minecraft.world.item.enchantment.Enchantment): a registered entry.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
