// Stand-in for the game's entity hit (net.minecraft.world.phys.EntityHitResult): the entity a click or ray hit.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/**
 * Unlike the game's class, not a HitResult.
 */
public class EntityHitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
