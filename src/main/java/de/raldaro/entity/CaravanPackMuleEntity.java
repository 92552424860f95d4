/*
 * Caravan mule that never despawns and is invulnerable unless the crew lifecycle reports mortality
 * enabled. Its only goals are floating and watching players, and every player interaction is
 * consumed.
 */
package de.raldaro.entity;

import de.raldaro.caravan.CaravanCrewLifecycle;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.animal.equine.Mule;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

public final class CaravanPackMuleEntity extends Mule {
    public CaravanPackMuleEntity(EntityType<? extends Mule> type, Level world) {
        super(type, world);
        setPersistenceRequired();
        setPermanentlyInvulnerable(!CaravanCrewLifecycle.mortalityEnabled());
        // A negative malus marks leaves and powder snow as impassable, so paths route around them.
        setPathfindingMalus(PathType.LEAVES, -1.0F);
        setPathfindingMalus(PathType.POWDER_SNOW, -1.0F);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
    }

    @Override
    public net.minecraft.world.InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Returns CONSUME for every player and hand without calling super, so the inherited mule
        // interaction never runs.
        return net.minecraft.world.InteractionResult.CONSUME;
    }
}
