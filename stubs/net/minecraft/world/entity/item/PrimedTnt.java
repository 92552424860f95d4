// Stand-in for the game's lit TNT (net.minecraft.world.entity.item.PrimedTnt): an entity with the one who lit it.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public LivingEntity getOwner() {
        // Always null; nothing here sets it.
        return owner;
    }
}
