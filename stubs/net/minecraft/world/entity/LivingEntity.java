// Stand-in for the game's living entity (net.minecraft.world.entity.LivingEntity): health, a brain, sleeping in beds and the items in its hands.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.HitResult;

public abstract class LivingEntity extends Entity {
    private final Brain<?> brain;
    private float health = 20.0F;
    private BlockPos sleepingPos;
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private final Map<EquipmentSlot, ItemStack> armour = new EnumMap<>(EquipmentSlot.class);
    /** What each hand held at the last tick, whose attribute modifiers are on. */
    private final Map<InteractionHand, ItemStack> lastHands = new EnumMap<>(InteractionHand.class);
    private final AttributeSupplier attributeDefaults;
    private final Map<Holder<net.minecraft.world.entity.ai.attributes.Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private float absorption;
    private boolean dead;
    private boolean permanentlyInvulnerable;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private int lastHurtByPlayerMemoryTime;
    /** Ticks left of the hurt flash; set to 10 by a hit, counted down each tick. */
    public int hurtTime;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        brain = makeBrain(new Brain.Packed(Map.of()));
        attributeDefaults = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) getType());
        health = getMaxHealth();
    }

    /** Health 20, speed 0.7 and no armour: what every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR);
    }

    /** The entity's value of the attribute, from its type's defaults; null when the type has none. */
    public AttributeInstance getAttribute(Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null && attributeDefaults.hasAttribute(attribute)) {
            instance = new AttributeInstance(attribute, attributeDefaults.getBaseValue(attribute));
            attributes.put(attribute, instance);
        }
        return instance;
    }

    public double getAttributeValue(Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) throw new IllegalArgumentException("No attribute " + attribute.value() + " on " + getType());
        return instance.getValue();
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    /** Held by effect kind; effects are not applied or counted down here. */
    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    /** Counts the hurt flash down and puts on the held items' attribute modifiers. */
    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByPlayerMemoryTime > 0) lastHurtByPlayerMemoryTime--;
        detectEquipmentUpdates();
    }

    /** A hand whose stack changed takes off the old stack's modifiers for its slot and puts on the new one's. */
    private void detectEquipmentUpdates() {
        // Only the hands are checked, so armour modifiers never apply here, unlike the game, which
        // updates every slot.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack last = lastHands.getOrDefault(hand, ItemStack.EMPTY);
            ItemStack now = getItemInHand(hand);
            if (ItemStack.matches(last, now)) continue;
            EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
            last.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            now.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.addTransientModifier(modifier);
            });
            lastHands.put(hand, now.copy());
        }
    }

    /**
     * Absorption first, then health (armour is not applied here). Remembers a living attacker, and dies
     * when no health is left. False when nothing was taken.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // No invulnerability window follows a hit here; in the game, a second hit soon after deals
        // only its excess over the first.
        if (isRemoved() || dead || isDeadOrDying() || permanentlyInvulnerable || amount <= 0.0F) return false;
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        setHealth(getHealth() - (amount - absorbed));
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
        }
        if (source.getEntity() instanceof Player) lastHurtByPlayerMemoryTime = 100;
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Damage is refused while set. */
    public void setPermanentlyInvulnerable(boolean invulnerable) {
        permanentlyInvulnerable = invulnerable;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    /** Ticks left during which a player's hit still counts (100 after the hit). */
    public int getLastHurtByPlayerMemoryTime() {
        return lastHurtByPlayerMemoryTime;
    }

    /**
     * Once: drops the death loot, fires Fabric's death events and removes the entity at once (no dying
     * animation here).
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel server) {
            if (source.getEntity() != null) {
                ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker()
                        .afterKilledOtherEntity(server, source.getEntity(), this, source);
            }
            dropAllDeathLoot(server, source);
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
        remove(RemovalReason.KILLED);
    }

    /** What a death drops: the custom death loot only (loot tables are host data; none drops by itself). */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        dropCustomDeathLoot(level, source, lastHurtByPlayerMemoryTime > 0);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    public boolean shouldDropExperience() {
        // True even for babies here; the game's living entity drops none while it is a baby.
        return true;
    }

    public boolean isPushable() {
        // Alive is enough here; the game also refuses spectators and entities on climbable blocks.
        return isAlive();
    }

    /** Plain: the swing is only shown. */
    public void swing(InteractionHand hand, SwingAnimation animation) {
    }

    /** The hands map to the hand slots; the other slots are kept beside them. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> setItemInHand(InteractionHand.MAIN_HAND, stack);
            case OFFHAND -> setItemInHand(InteractionHand.OFF_HAND, stack);
            default -> armour.put(slot, stack);
        }
    }

    /** Called once from the constructor; the default brain knows no memories. */
    protected Brain<? extends LivingEntity> makeBrain(Brain.Packed saved) {
        return new Brain<>(List.of(), List.of(), List.of(), saved.memories(), RandomSource.create(0));
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    /** Lies down on the bed at {@code pos} and marks the bed occupied. */
    public void startSleeping(BlockPos pos) {
        sleepingPos = pos.immutable();
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setBedOccupied(pos, true);
    }

    /** Gets up where it lies and frees the bed. */
    public void stopSleeping() {
        if (sleepingPos != null) setBedOccupied(sleepingPos, false);
        sleepingPos = null;
    }

    /** Both halves change at once, since the stand-in level sends no neighbour updates. */
    private void setBedOccupied(BlockPos pos, boolean occupied) {
        BlockState state = level().getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) return;
        level().setBlock(pos, state.setValue(BedBlock.OCCUPIED, occupied), 3);
        Direction toOther = state.getValue(BedBlock.PART) == BedPart.HEAD
                ? state.getValue(BedBlock.FACING).getOpposite() : state.getValue(BedBlock.FACING);
        BlockState other = level().getBlockState(pos.relative(toOther));
        if (other.getBlock() instanceof BedBlock) level().setBlock(pos.relative(toOther), other.setValue(BedBlock.OCCUPIED, occupied), 3);
    }

    /** Same level, and no block with collision between the two pairs of eyes. */
    public boolean hasLineOfSight(Entity other) {
        // No distance limit here; the game gives false beyond 128 blocks.
        return other.level() == level() && level().clip(new ClipContext(getEyePosition(), other.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        hands.put(hand, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /** Every entity here is right-handed. */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
