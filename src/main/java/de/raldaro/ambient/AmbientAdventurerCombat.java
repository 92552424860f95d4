/*
 * Decides which mobs an ambient adventurer may fight or must react to, and who is credited for
 * damage. eligible and perceivedThreat filter candidate mobs, and threats collects up to eight
 * perceived threats around an entity. player resolves the player responsible for a damage source.
 * suppressLoot identifies drops from mobs a nightrunner hit itself.
 */
package de.raldaro.ambient;

import de.raldaro.entity.AmbientAdventurerEntity;
import de.raldaro.kingdom.NativeNpcPathPolicy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.entity.EntityTypeTest;

/** Target legitimacy checks for ambient adventurers. */
public final class AmbientAdventurerCombat {
    private AmbientAdventurerCombat() {}

    /**
     * Only these six vanilla hostile types count as ordinary prey; every other type fails eligible
     * and suppressLoot.
     */
    public static boolean ordinary(EntityType<?> type) {
        return type == EntityTypes.ZOMBIE || type == EntityTypes.HUSK || type == EntityTypes.SKELETON
                || type == EntityTypes.STRAY || type == EntityTypes.BOGGED || type == EntityTypes.SPIDER;
    }
    /**
     * Entities carrying any tag with the "vq_" or "village-quest" prefix are excluded from
     * eligible.
     */
    public static boolean protectedEntity(Entity entity) {
        return entity.entityTags().stream().anyMatch(tag -> tag.startsWith("vq_") || tag.startsWith("village-quest"));
    }
    /**
     * A mob qualifies only if it is alive, ordinary, unnamed, despawnable, not riding or ridden,
     * and untagged. A spider also needs a current target. When voluntary is true, the mob must not
     * be targeting a player and must have no player-hurt memory. If a tamable animal hurt it last,
     * 200 ticks must have passed since then.
     */
    public static boolean eligible(Mob mob, boolean voluntary) {
        return mob != null && mob.isAlive() && ordinary(mob.getType()) && !mob.hasCustomName()
                && !mob.isPersistenceRequired() && !mob.isPassenger() && !mob.isVehicle() && !protectedEntity(mob)
                && !(mob.getType() == EntityTypes.SPIDER && mob.getTarget() == null)
                && (!voluntary || (!(mob.getTarget() instanceof Player)
                && mob.getLastHurtByPlayerMemoryTime() <= 0
                && (!(mob.getLastHurtByMob() instanceof TamableAnimal)
                || mob.tickCount - mob.getLastHurtByMobTimestamp() >= 200)));
    }

    /**
     * Returns an empty list when the chunks near the entity are not loaded and ticking. Otherwise
     * it fills the list with at most eight mobs that pass perceivedThreat.
     */
    public static List<Mob> threats(ServerLevel world, LivingEntity entity) {
        var candidates = new ArrayList<Mob>();
        // Skip the query unless the surrounding chunks are loaded and ticking.
        if (!NativeNpcPathPolicy.loaded(entity.blockPosition(), 0, 8.0f,
                (x, z) -> world.hasChunkAt(new BlockPos(x * 16, entity.blockPosition().getY(), z * 16))
                        && world.isPositionEntityTicking(new BlockPos(x * 16, entity.blockPosition().getY(), z * 16)))) return candidates;
        // The box is inflated by 8 only to narrow the query. perceivedThreat then enforces the
        // real 8-block radius (64 squared) and line of sight.
        world.getEntities(EntityTypeTest.forClass(Mob.class), entity.getBoundingBox().inflate(8.0),
                target -> perceivedThreat(entity, target), candidates, 8);
        return candidates;
    }
    /**
     * True for a live, AI-driven Monster within 8 blocks and in sight of the entity. Neutral mobs,
     * spiders and piglins qualify only while they hold a target.
     */
    public static boolean perceivedThreat(LivingEntity entity, Mob target) {
        return target != entity && target instanceof Monster && target.isAlive() && !target.isRemoved() && !target.isNoAi()
                // Neutral mobs, spiders and piglins only count once they have a target.
                && (target.getTarget() != null || (!(target instanceof NeutralMob)
                && !(target instanceof Spider)
                && !(target instanceof AbstractPiglin)))
                && entity.distanceToSqr(target) <= 64.0 && entity.hasLineOfSight(target);
    }
    /**
     * Prefers the causing entity and falls back to the direct one. For example, an arrow's source
     * resolves through its owner to the shooting player.
     */
    public static ServerPlayer player(DamageSource source) {
        return owner(source.getEntity() != null ? source.getEntity() : source.getDirectEntity(), 0);
    }
    /**
     * Follows projectile and TNT owners for at most five entities (hops 0 to 4), then gives up
     * with null. A tamable animal anywhere in the chain also yields null, so pet damage is never
     * credited to a player.
     */
    private static ServerPlayer owner(Entity source, int hops) {
        if (hops > 4 || source instanceof TamableAnimal) return null;
        if (source instanceof ServerPlayer player) return player;
        if (source instanceof Projectile projectile) return owner(projectile.getOwner(), hops + 1);
        if (source instanceof PrimedTnt primed) return owner(primed.getOwner(), hops + 1);
        return null;
    }
    /**
     * True only when a nightrunner adventurer is both the causing and the direct entity of the
     * damage to an ordinary mob. Damage from a projectile it owns does not qualify, because the
     * projectile is then the direct entity.
     */
    public static boolean suppressLoot(LivingEntity victim, DamageSource source) {
        return victim instanceof Mob && ordinary(victim.getType())
                && source.getEntity() instanceof AmbientAdventurerEntity npc
                && (npc.isNightrunner() && source.getDirectEntity() == npc);
    }
}
