// Stand-in for the game's spawn category of an entity type (net.minecraft.world.entity.MobCategory).
package net.minecraft.world.entity;

/**
 * Only two of the game's categories exist in this stub.
 */
public enum MobCategory {
    CREATURE,
    MISC
}
