// Stand-in for the game's damage source (net.minecraft.world.damagesource.DamageSource): who caused the damage, and with what.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/**
 * Unlike the game's damage source, this one has no damage type.
 */
public class DamageSource {
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(Entity causingEntity, Entity directEntity) {
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    /** The entity responsible (the shooter of an arrow), or null. */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that hit (the arrow itself), or null. */
    public Entity getDirectEntity() {
        return directEntity;
    }
}
