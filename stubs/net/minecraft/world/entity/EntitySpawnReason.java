// Stand-in for the game's reason an entity is made (net.minecraft.world.entity.EntitySpawnReason).
package net.minecraft.world.entity;

/**
 * Only two of the game's spawn reasons exist in this stub.
 */
public enum EntitySpawnReason {
    COMMAND,
    EVENT
}
