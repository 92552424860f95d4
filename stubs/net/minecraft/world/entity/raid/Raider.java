// Stand-in for the game's raid mob base (net.minecraft.world.entity.raid.Raider): a monster that may belong to a raid.
package net.minecraft.world.entity.raid;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class Raider extends Monster {
    private Raid raid;

    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public Raid getCurrentRaid() {
        return raid;
    }

    /** As the game's raid joining does: the raider belongs to the raid's wave. */
    public void setCurrentRaid(Raid raid) {
        this.raid = raid;
        if (raid != null) raid.join(this);
    }

    /** Declared here, as in the game, so that a mixin on raiders can hook it. */
    @Override
    public void die(DamageSource source) {
        // Unlike the game's, this leaves the raid untouched.
        super.die(source);
    }
}
