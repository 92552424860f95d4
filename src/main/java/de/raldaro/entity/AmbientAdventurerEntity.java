/*
 * Runs a wandering adventurer mob whose movement, combat and retreats are driven from tick()
 * rather than goals, with an AmbientAdventurerPolicy consulted for each decision and this class
 * acting on its answers. A synced profile index (0–5) picks appearance and whether the adventurer
 * is a nightrunner (3–5); initialize() sets it once, and loading restores it and rebuilds the
 * policy. Each server tick handles a player defense first, then an ongoing mob fight, then every
 * 20 ticks stall detection, threat response and choosing a new walk goal. Melee damage only
 * happens through strike(), and hurtServer feeds accepted damage back to the policy as a retreat,
 * warning or counter-attack.
 */
package de.raldaro.entity;

import de.raldaro.ambient.AmbientAdventurerCombat;
import de.raldaro.ambient.AmbientAdventurerDialogue;
import de.raldaro.ambient.AmbientAdventurerNavigation;
import de.raldaro.ambient.AmbientAdventurerPolicy;
import de.raldaro.ambient.AmbientAdventurerService;
import de.raldaro.ambient.EncounterQuestService;
import de.raldaro.caravan.NpcNames;
import de.raldaro.kingdom.NativeNpcPathPolicy;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Wandering adventurer NPC. The policy decides why it moves; this entity issues navigation,
 * damage and equipment changes.
 */
public final class AmbientAdventurerEntity extends PathfinderMob {
    /**
     * Synced profile index; 0–2 are ordinary appearances and 3–5 nightrunners, as set in
     * initialize() and read by isNightrunner().
     */
    private static final EntityDataAccessor<Integer> PROFILE = SynchedEntityData.defineId(
            AmbientAdventurerEntity.class, EntityDataSerializers.INT);

    /**
     * Replaced in initialize() and on load so its nightrunner flag matches the profile; the second
     * argument is a random value in 4,800–9,600.
     */
    private AmbientAdventurerPolicy policy;
    /**
     * Guards initialize() so profile, health and policy are set once; tick() initializes an
     * unmarked entity as an ordinary adventurer.
     */
    private boolean initialized;
    /**
     * Navigation busy state from the previous 20-tick pass, used to detect starting and arriving.
     */
    private boolean wasMoving;
    /**
     * Previous retreat state, so the route is cancelled only when a retreat begins.
     */
    private boolean wasRetreating;
    /**
     * Game time before which no new walk goal is picked.
     */
    private long pauseUntil;
    /**
     * Game time until which the adventurer retreats; setting 0 ends it.
     */
    private long retreatUntil;
    /**
     * Game time of the last block change seen while moving; a 160-tick gap counts as a stall.
     */
    private long moveSince;
    /**
     * Last known threat or attacker position; retreat headings point away from it.
     */
    private BlockPos danger;
    /**
     * Block where the current fight began; continueFight gets the distance to it, and the fight
     * ends when the target strays more than 12 blocks from it.
     */
    private BlockPos fightAnchor;
    private BlockPos progressPosition;
    /**
     * Heading in radians for the next walk goal.
     */
    private double direction;
    /**
     * Result of the last 40-tick threat scan; it can hold dead mobs until the next scan.
     */
    private List<Mob> threats = List.of();
    /**
     * Anchor per target UUID; computeIfAbsent keeps the first anchor when the same mob is engaged
     * again.
     */
    private final Map<UUID, BlockPos> fightAnchors = new HashMap<>();

    /**
     * Disables loot pickup and equipment drops, and gives each listed path type a malus of -1 so
     * the navigator treats it as impassable. The policy made here is a non-nightrunner default
     * until initialize() or loading replaces it.
     */
    public AmbientAdventurerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0.0F);
        for (PathType path : List.of(PathType.WATER, PathType.LAVA, PathType.LEAVES,
                PathType.POWDER_SNOW, PathType.FIRE_IN_NEIGHBOR, PathType.FIRE, PathType.DAMAGING,
                PathType.DOOR_WOOD_CLOSED)) setPathfindingMalus(path, -1.0F);
        policy = new AmbientAdventurerPolicy(false, 4_800 + random.nextInt(4_801));
        direction = random.nextDouble() * Math.PI * 2.0;
    }

    /**
     * travel() casts getNavigation() to this type, so it relies on this override.
     */
    @Override protected PathNavigation createNavigation(Level level) {
        return new AmbientAdventurerNavigation(this, level);
    }

    /** The adventurer's own navigation, with busy and failure tracking. */
    public AmbientAdventurerNavigation travel() {
        return (AmbientAdventurerNavigation) getNavigation();
    }

    @Override protected void registerGoals() {
        // Only floating and looking here; movement is driven from tick().
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Default 0 means an ordinary adventurer until initialize() sets the profile.
        builder.define(PROFILE, 0);
    }

    public int profileIndex() {
        // Clamped to 0–5 so a bad synced or saved value still stays in range before it picks from
        // ambientProfiles().
        return Math.clamp(entityData.get(PROFILE), 0, 5);
    }

    public boolean isNightrunner() {
        return profileIndex() >= 3;
    }

    public NpcNames.AmbientProfile profile() {
        return NpcNames.ambientProfiles().get(profileIndex());
    }

    /**
     * Ignored after the first call. Profile is appearance clamped to 0–2, plus 3 for nightrunners;
     * e.g. nightrunner with appearance 7 gives 5. Nightrunners get 24 max health and 2 armor,
     * others 20 and 0.
     */
    public void initialize(boolean nightrunner, int appearance) {
        if (initialized) return;
        initialized = true;
        entityData.set(PROFILE, (nightrunner ? 3 : 0) + Math.clamp(appearance, 0, 2));
        policy = new AmbientAdventurerPolicy(nightrunner, 4_800 + random.nextInt(4_801));
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(nightrunner ? 24.0 : 20.0);
        // Health is refilled after the maximum is set, so a nightrunner starts at 24.
        setHealth(getMaxHealth());
        getAttribute(Attributes.ARMOR).setBaseValue(nightrunner ? 2.0 : 0.0);
        setCustomName(profile().displayName());
        updateEquipment();
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        // Only the flag and profile are saved; timers, fight state and policy state are not.
        super.addAdditionalSaveData(output);
        output.putBoolean("Initialized", initialized);
        output.putInt("Profile", entityData.get(PROFILE));
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        initialized = input.getBooleanOr("Initialized", false);
        entityData.set(PROFILE, Math.clamp(input.getIntOr("Profile", 0), 0, 5));
        // Builds a fresh policy from the restored profile; an uninitialized entity keeps the
        // constructor's policy until tick() initializes it.
        if (initialized) policy = new AmbientAdventurerPolicy(isNightrunner(), 4_800 + random.nextInt(4_801));
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Defaults for the entity type; initialize() then overrides max health and armor per
        // profile.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.ARMOR, 0.0);
    }

    private void updateEquipment() {
        // Nightrunners carry a sword; others carry a torch at night and nothing by day.
        Item desired = isNightrunner() ? Items.IRON_SWORD
                : AmbientAdventurerPolicy.night(level().getOverworldClockTime()) ? Items.TORCH : Items.AIR;
        // Returns early when the held item already matches, so the hand is only replaced on a
        // change such as night starting or ending.
        if (getMainHandItem().getItem() == desired) return;
        // appearanceItem() gets the same inputs as desired above, so the new stack matches it.
        setItemSlot(EquipmentSlot.MAINHAND, appearanceItem(isNightrunner(), AmbientAdventurerPolicy.night(level().getOverworldClockTime())));
    }

    public static ItemStack appearanceItem(boolean nightrunner, boolean night) {
        // Sword for nightrunners, torch for others at night, empty by day.
        Item desired = nightrunner ? Items.IRON_SWORD : night ? Items.TORCH : Items.AIR;
        ItemStack stack = desired == Items.AIR ? ItemStack.EMPTY : new ItemStack(desired);
        // The held prop carries no attribute modifiers.
        if (!stack.isEmpty()) stack.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        return stack;
    }

    @Override public void tick() {
        super.tick();
        // Server side only, and nothing runs once dead.
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;
        // Entities spawned without initialize() become ordinary adventurers with a random
        // appearance 0–2.
        if (!initialized) initialize(false, random.nextInt(3));
        // Observed means any living non-spectator player within 96 blocks; a true result from the
        // policy's tick discards the entity.
        boolean observed = level.players().stream().anyMatch(p -> p.isAlive() && !p.isSpectator()
                && distanceToSqr(p) <= 96.0 * 96.0);
        if (policy.tick(observed)) {
            discard();
            return;
        }
        long now = level.getGameTime();
        // Threat scan and equipment refresh every 40 ticks, staggered by entity id.
        if ((tickCount + getId()) % 40 == 0) {
            threats = AmbientAdventurerCombat.threats(level, this);
            updateEquipment();
        }

        // A wounded hunter must leave the fight while it can still make an escape decision.
        if (getHealth() <= 8.0F && isNightrunner()) policy.flee(now);
        // While defending against a player, the route is cancelled each tick and the method
        // returns, skipping mob fights and wandering.
        if (policy.defending() != null) {
            travel().cancel();
            ServerPlayer provoker = level.getServer().getPlayerList().getPlayer(policy.defending());
            // Defense ends with a 160-tick retreat when the policy says it is over, the player is
            // gone, in another level, dead, creative or spectating, PvP is off, or health is 8 or
            // less.
            if (!policy.defenseActive(now) || provoker == null || provoker.level() != level
                    || !provoker.isAlive() || provoker.isCreative() || provoker.isSpectator()
                    || !level.isPvpAllowed() || getHealth() <= 8.0F) {
                policy.endDefense(now); retreatUntil = now + 160L;
            } else {
                getLookControl().setLookAt(provoker, 30.0F, 30.0F);
                // A hit needs line of sight and counter() approval; strike() then deals the
                // damage.
                if (hasLineOfSight(provoker)
                        && policy.counter(provoker.getUUID(), now, isWithinMeleeAttackRange(provoker), true, true)) strike(level, provoker);
                return;
            }
        }
        // The policy gets the anchor distance (infinite without an anchor), sight through loaded
        // chunks, whether the target is still an eligible mob with no conflict here on
        // non-peaceful difficulty, current health and the count of eligible threats.
        if (policy.fighting() != null) {
            Entity current = level.getEntity(policy.fighting());
            boolean still = current instanceof Mob mob && AmbientAdventurerCombat.eligible(mob, false)
                    && level.getDifficulty() != Difficulty.PEACEFUL;
            boolean safe = !AmbientAdventurerService.conflict(level, blockPosition());
            int hostiles = (int) threats.stream().filter(threat -> AmbientAdventurerCombat.eligible(threat, false)).count();
            if (!policy.continueFight(now, fightAnchor == null ? Double.POSITIVE_INFINITY
                    : distanceToSqr(fightAnchor.getX() + 0.5, fightAnchor.getY(), fightAnchor.getZ() + 0.5),
                    current != null && loadedSight(level, current), still && safe, getHealth(), hostiles)
                    || (current != null && fightAnchor.distSqr(current.blockPosition()) > 12.0 * 12.0)) {
                // Aborting also drops the route and starts a 160-tick retreat.
                policy.abort(now);
                travel().cancel();
                retreatUntil = now + 160L;
            } else if (current instanceof Mob target) {
                getLookControl().setLookAt(target, 30.0F, 30.0F);
                // In melee range with sight the adventurer stops and strikes when mobStrike
                // allows; otherwise it re-paths to the target at most once per 20 ticks and only
                // when not already travelling.
                if (isWithinMeleeAttackRange(target) && loadedSight(level, target)) {
                    travel().cancel();
                    if (policy.mobStrike(target.getUUID(), now)) strike(level, target);
                } else if ((tickCount + getId()) % 20 == 0 && !travel().busy()) {
                    travel().request(target.blockPosition(), 1.1);
                }
            }
        }
        // Everything below runs once per 20 ticks, staggered by entity id.
        if ((tickCount + getId()) % 20 != 0) return;

        boolean moving = travel().busy();
        // The start of a move records the time and block as the stall baseline.
        if (moving && !wasMoving) { moveSince = now; progressPosition = blockPosition(); }
        if (moving && progressPosition != null && !blockPosition().equals(progressPosition)) {
            // Position changed: reset the stall timer.
            moveSince = now; progressPosition = blockPosition(); policy.navigationProgress();
        }
        // A reported failure or 160 ticks without a block change counts as stuck: the route is
        // dropped, any fight aborted with a retreat, a pause taken from navigationFailed(), and a
        // new random heading chosen.
        if (travel().takeFailure() || (moving && now - moveSince >= 160L)) {
            travel().cancel();
            if (policy.fighting() != null) { policy.abort(now); retreatUntil = now + 160L; }
            pauseUntil = now + policy.navigationFailed();
            direction = random.nextDouble() * Math.PI * 2.0;
        }
        if (wasMoving && !travel().busy()) {
            // Arrived: linger for a short random time.
            pauseUntil = Math.max(pauseUntil, now + 60L + random.nextInt(101));
        }
        wasMoving = travel().busy();
        // Standing in a conflict, or any scanned threat whose type is not ordinary, aborts a fight
        // and forces at least 100 ticks of retreat.
        if (AmbientAdventurerService.conflict(level, blockPosition())
                || threats.stream().anyMatch(threat -> !AmbientAdventurerCombat.ordinary(threat.getType()))) {
            if (policy.fighting() != null) policy.abort(now);
            retreatUntil = Math.max(retreatUntil, now + 100L);
        }
        if (!threats.isEmpty()) {
            // The nearest living threat becomes the danger point.
            Mob threat = threats.stream().filter(LivingEntity::isAlive)
                    .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            if (threat != null) {
                danger = threat.blockPosition();
                // A nightrunner that is not fleeing and faces fewer than three eligible threats
                // may hunt; otherwise nightrunners flee through the policy and everyone retreats
                // for at least 160 ticks.
                if (isNightrunner() && !policy.fleeing()
                        && threats.stream().filter(entry -> AmbientAdventurerCombat.eligible(entry, false)).count() < 3) {
                    // Hunting needs no retreat or pause, policy approval, night, non-peaceful
                    // difficulty and no conflict; the target is the nearest mob eligible for
                    // hunting within 8 blocks in loaded sight.
                    if (now >= retreatUntil && now >= pauseUntil && policy.canHunt(now)
                            && AmbientAdventurerPolicy.night(level.getOverworldClockTime())
                            && level.getDifficulty() != Difficulty.PEACEFUL
                            && !AmbientAdventurerService.conflict(level, blockPosition())) {
                        Mob target = threats.stream()
                                .filter(entry -> AmbientAdventurerCombat.eligible(entry, true)
                                        && distanceToSqr(entry) <= 8.0 * 8.0
                                        && loadedSight(level, entry))
                                .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
                        // On commit the anchor is the current block, or the first one stored for
                        // this mob, and the pause is cleared so the fight branch takes over on the
                        // next tick.
                        if (target != null && policy.commit(target.getUUID(), now, false)) {
                            fightAnchor = fightAnchors.computeIfAbsent(target.getUUID(), id -> blockPosition());
                            travel().cancel();
                            pauseUntil = 0L;
                        }
                    }
                } else {
                    if (isNightrunner()) policy.flee(now);
                    retreatUntil = Math.max(retreatUntil, now + 160L);
                }
            }
        }
        boolean retreating = now < retreatUntil || policy.fleeing();
        // A new retreat drops the current route and clears the pause, so a flight goal can be
        // picked in this same pass.
        if (retreating && !wasRetreating) {
            travel().cancel();
            pauseUntil = 0L;
        }
        wasRetreating = retreating;
        // New goals are only picked when not fighting, not travelling and not paused.
        if (policy.fighting() != null || travel().busy() || now < pauseUntil) return;
        if (retreating && danger != null) {
            // Points from danger to self; e.g. danger 10 blocks east gives atan2(0, -10) = pi, due
            // west, which goes to retreatHeading().
            double heading = Math.atan2(getZ() - danger.getZ(), getX() - danger.getX());
            direction = policy.retreatHeading(heading);
        } else {
            // Wandering drifts the heading by up to 0.25 radians either way per goal.
            direction += (random.nextDouble() - 0.5) * 0.5;
        }
        int distance = policy.travelLength(random.nextInt(6));
        // Goal lies distance blocks along the heading at the same Y; e.g. heading 0 and length 12
        // gives 12 blocks east.
        BlockPos goal = blockPosition().offset((int) Math.round(Math.cos(direction) * distance), 0,
                (int) Math.round(Math.sin(direction) * distance));
        // Retreats run at speed 1.25, wandering at 0.8; a refused request waits 40 ticks before
        // trying again.
        boolean accepted = travel().request(goal, retreating ? 1.25 : 0.8);
        if (!accepted) pauseUntil = now + 40L;
    }

    private boolean loadedSight(ServerLevel level, Entity target) {
        // Combines line of sight with NativeNpcPathPolicy.loaded, whose chunk test needs each
        // chunk both loaded and entity-ticking; chunk x and z are multiplied by 16 to form block
        // positions at this entity's Y.
        return NativeNpcPathPolicy.loaded(blockPosition(), 0, 24.0F,
                (x, z) -> level.hasChunkAt(new BlockPos(x * 16, blockPosition().getY(), z * 16))
                        && level.isPositionEntityTicking(new BlockPos(x * 16, blockPosition().getY(), z * 16)))
                && hasLineOfSight(target);
    }

    /**
     * The only melee damage path: swings the arm and calls the superclass hit, since this class's
     * doHurtTarget returns false without attacking.
     */
    private void strike(ServerLevel level, LivingEntity target) {
        swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT);
        super.doHurtTarget(level, target);
    }

    @Override public boolean doHurtTarget(ServerLevel level, Entity target) {
        return false; // Every melee contact is separately authorized by the intent policy.
    }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        float healthBefore = getHealth();
        float absorptionBefore = getAbsorptionAmount();
        // Damage is applied first; the reaction below runs only when acceptedDamage judges the
        // health and absorption change, then drops the route, clears the pause and sets a 160-tick
        // retreat.
        boolean damaged = super.hurtServer(level, source, amount);
        if (policy == null || !isAlive()) return damaged;
        if (!AmbientAdventurerPolicy.acceptedDamage(healthBefore, absorptionBefore, getHealth(),
                getAbsorptionAmount(), damaged)) return damaged;
        long now = level.getGameTime();
        travel().cancel();
        pauseUntil = 0L;
        retreatUntil = now + 160L;
        ServerPlayer attacker = AmbientAdventurerCombat.player(source);
        // A nightrunner counters a mob, not a player, that targets it, is eligible, within 8
        // blocks, in loaded sight, with no conflict here and on non-peaceful difficulty; this case
        // takes RETREAT instead of asking assaulted().
        boolean nightCounter = attacker == null && isNightrunner() && source.getEntity() instanceof Mob mob
                && mob.getTarget() == this && AmbientAdventurerCombat.eligible(mob, false)
                && level.getDifficulty() != Difficulty.PEACEFUL && distanceToSqr(mob) <= 64.0
                && loadedSight(level, mob) && !AmbientAdventurerService.conflict(level, blockPosition());
        AmbientAdventurerPolicy.Assault attack = nightCounter ? AmbientAdventurerPolicy.Assault.RETREAT
                : policy.assaulted(attacker == null ? null : attacker.getUUID(), now,
                        level.isPvpAllowed(), getHealth());
        if (source.getEntity() != null) danger = source.getEntity().blockPosition();
        // A player assault that the policy rates as WARN triggers a spoken warning.
        if (attacker != null && attack == AmbientAdventurerPolicy.Assault.WARN) AmbientAdventurerDialogue.warning(attacker, this);
        if (nightCounter && source.getEntity() instanceof Mob attacking) {
            // Already fighting this mob only cancels the retreat; otherwise the current fight is
            // aborted, and a commit to the attacker sets an anchor and cancels the retreat.
            if (attacking.getUUID().equals(policy.fighting())) retreatUntil = 0L;
            else { policy.abort(now); if (policy.commit(attacking.getUUID(), now, true)) { fightAnchor = fightAnchors.computeIfAbsent(attacking.getUUID(), id -> blockPosition()); retreatUntil = 0L; } }
        }
        return damaged;
    }

    public boolean encounterCalm(Player player) {
        long now = level().getGameTime();
        // Calm means alive, not refused by the policy, no fight or defense, no retreat or flight,
        // and no living scanned threat; mobInteract uses it to gate encounter quests.
        return isAlive() && !policy.refuses(player.getUUID()) && policy.fighting() == null
                && policy.defending() == null && now >= retreatUntil && !policy.fleeing()
                && threats.stream().noneMatch(Entity::isAlive);
    }

    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Only main-hand clicks within 4 blocks by a non-spectator server player do anything, and
        // sight is also required; every main-hand click returns SUCCESS.
        if (player instanceof ServerPlayer serverPlayer && distanceToSqr(player) <= 16.0
                && !player.isSpectator()) {
            long now = level().getGameTime();
            if (hasLineOfSight(player)) {
                boolean busy = policy.fighting() != null || policy.defending() != null || now < retreatUntil;
                // A quest interaction is tried only when calm; otherwise, or if it declines, the
                // greeting is told whether the player is refused and whether the adventurer is
                // busy.
                boolean quest = encounterCalm(player) && EncounterQuestService.interact(serverPlayer, this);
                boolean greeted = quest || AmbientAdventurerDialogue.greet(
                        serverPlayer, this, policy.refuses(player.getUUID()), busy);
                // A greeting to an accepted player while idle stops the adventurer for 60–100
                // ticks, facing the player.
                if (greeted && !policy.refuses(player.getUUID()) && !busy) {
                    travel().cancel();
                    pauseUntil = now + 60L + random.nextInt(41);
                    getLookControl().setLookAt(player, 30.0F, 30.0F);
                }
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }
    /**
     * No death loot, riding, passengers, portals, leashes, dispenser equipping or despawning by
     * distance.
     */
    @Override protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {}
    @Override public boolean canPickUpLoot() { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean startRiding(Entity entity, boolean force, boolean immediate) { return false; }
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override public boolean canUsePortal(boolean ignorePassenger) { return false; }
    @Override protected boolean canDispenserEquipIntoSlot(EquipmentSlot slot) { return false; }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
}
