// Stand-in for the game's mob (net.minecraft.world.entity.Mob): a living entity with navigation, goals, a target and mob flags.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

/** The plain mob runs its goals, then follows its navigation's path. */
public abstract class Mob extends LivingEntity {
    /** Melee reach added around the mob's box, as the game does. */
    private static final double ATTACK_REACH = 0.8;

    protected final GoalSelector goalSelector = new GoalSelector();
    private final PathNavigation navigation;
    private final LookControl lookControl = new LookControl();
    private final MoveControl moveControl = new MoveControl();
    private final Sensing sensing = new Sensing(this);
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        navigation = createNavigation(level);
        registerGoals();
    }

    /** Called once from the constructor. */
    protected void registerGoals() {
    }

    /** The living defaults and a follow range of 16. */
    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    /** Held only: the plain path search does not look at block kinds; -1 marks the type impassable. */
    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    /** A chance above 1 marks a kept item (such as picked-up gear), which always drops on death. */
    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /** Plain: only the hands' kept items drop, where the mob stands. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = getItemInHand(hand);
            EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
            if (!held.isEmpty() && dropChances.getOrDefault(slot, 0.0F) > 1.0F) {
                level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), held.copy()));
                setItemInHand(hand, ItemStack.EMPTY);
            }
        }
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /** Despawning is not done here; the answer is the game's rule for ordinary mobs. */
    public boolean removeWhenFarAway(double distanceSquared) {
        return true;
    }

    public boolean canBeLeashed() {
        return true;
    }

    protected boolean canDispenserEquipIntoSlot(EquipmentSlot slot) {
        return true;
    }

    /** A right click on the mob: the mob's own answer. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Goes straight to mobInteract here; the game's mob first handles leads, name tags and
        // spawn eggs.
        return mobInteract(player, hand);
    }

    /** A right click on the mob; the plain mob does nothing. */
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** The target's box meets this mob's box widened by the melee reach. */
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        var box = getBoundingBox();
        var other = target.getBoundingBox();
        return box.minX - ATTACK_REACH <= other.maxX && other.minX <= box.maxX + ATTACK_REACH
                && box.minY <= other.maxY && other.minY <= box.maxY
                && box.minZ - ATTACK_REACH <= other.maxZ && other.minZ <= box.maxZ + ATTACK_REACH;
    }

    /** Hits a living target for the mob's attack damage. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Plain damage only; the game's mob also adds weapon enchantment bonuses and knockback.
        return target instanceof LivingEntity living
                && living.hurtServer(level, new DamageSource(this, this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** Called once from the constructor. */
    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    /** Runs the goals, then follows the current path, one node per tick. */
    @Override
    public void tick() {
        super.tick();
        if (!isAlive() || noAi) return;
        goalSelector.tick();
        navigation.tick();
    }
}
