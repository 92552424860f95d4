/*
 * Kingdom NPC body: a pathfinding mob whose appearance is a skin index synced to clients, chosen
 * from the bound person's role, sex, variant and guest slot. A body starts with an identity built
 * from no saved data, gets a ticket through bind, and is refreshed through refreshAppearance. It
 * can instead become a frozen, undamageable preview that keeps its skin and owner across saves.
 * Timestamp gates let callers rate-limit talk, warnings, patrols, activity and bed attempts.
 * Interactions and deaths are forwarded to KingdomNpcService, and the rest helper is attached to
 * whichever brain the entity currently holds.
 */
package de.raldaro.entity;

import de.raldaro.kingdom.KingdomNpcIdentity;
import de.raldaro.kingdom.KingdomNpcNavigation;
import de.raldaro.kingdom.KingdomNpcService;
import de.raldaro.kingdom.KingdomPersonRegistry;
import de.raldaro.kingdom.NativeNpcRest;
import de.raldaro.kingdom.NpcSkinCatalog;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

public final class KingdomNpcEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> SKIN =
            SynchedEntityData.defineId(KingdomNpcEntity.class, EntityDataSerializers.INT);

    private KingdomNpcIdentity identity = KingdomNpcIdentity.fromNbt(null);
    private final NativeNpcRest rest = new NativeNpcRest();
    /**
     * Each timestamp is -1 until its gate first passes, which lets the first call through.
     */
    private long lastActivity = -1;
    private long lastBedAttempt = -1;
    private long lastWarning = -1;
    private long lastPatrol = -1;
    private long lastSmallTalk = -1;
    /**
     * Remembers the name refreshAppearance last set, so a name set some other way is not
     * overwritten.
     */
    private net.minecraft.network.chat.Component lastAutomaticName;
    /**
     * Any value of zero or more marks this body as a preview; -1 means a normal NPC.
     */
    private int previewSkin = -1;
    private String previewOwner = "";

    public String previewOwner() { return previewOwner; }

    public void previewOwner(UUID owner) { previewOwner = owner.toString(); }

    @Override
    public boolean hurtServer(ServerLevel world, net.minecraft.world.damagesource.DamageSource source, float amount) {
        return !isPreview() && super.hurtServer(world, source, amount);
    }

    public boolean isPreview() { return previewSkin >= 0; }

    public void preview(int skin, net.minecraft.network.chat.Component name) {
        // Only indexes inside the skin catalogue are accepted, so previewSkin and SKIN always hold
        // valid values.
        if (skin < 0 || skin >= NpcSkinCatalog.FILES.size()) throw new IllegalArgumentException("Unknown skin");
        previewSkin = skin;
        entityData.set(SKIN, skin);
        setCustomName(name);
        setCustomNameVisible(true);
        // No AI and no gravity keep the preview fixed in place.
        setNoAi(true);
        setNoGravity(true);
    }
    public boolean beginSmallTalk(long now) {
        // The gate refuses a call inside the window and otherwise records now. Example: with last
        // at 1000, now 5000 is refused because 4000 is under 6000, and now 7000 passes. A now
        // earlier than last also passes and resets the gate.
        if (lastSmallTalk >= 0 && now >= lastSmallTalk && now - lastSmallTalk < 6000) return false;
        lastSmallTalk = now;
        return true;
    }
    /**
     * The remaining begin gates follow the same rule with windows of 400, 160, 20 and 100.
     */
    public boolean beginWarning(long now) {
        if (lastWarning >= 0 && now >= lastWarning && now - lastWarning < 400) return false;
        lastWarning = now;
        return true;
    }
    public boolean beginPatrol(long now) {
        if (lastPatrol >= 0 && now >= lastPatrol && now - lastPatrol < 160) return false;
        lastPatrol = now;
        return true;
    }
    public boolean beginActivity(long now) {
        if (lastActivity >= 0 && now >= lastActivity && now - lastActivity < 20) return false;
        lastActivity = now;
        return true;
    }
    public boolean beginBedAttempt(long now) {
        if (lastBedAttempt >= 0 && now >= lastBedAttempt && now - lastBedAttempt < 100) return false;
        lastBedAttempt = now;
        return true;
    }

    public KingdomNpcEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        // Attaches rest to the brain built by makeBrain. readAdditionalSaveData attaches it again
        // after loading.
        rest.attach(getBrain());
        setCanPickUpLoot(false);
        setPathfindingMalus(PathType.LEAVES, -1.0F);
        setPathfindingMalus(PathType.POWDER_SNOW, -1.0F);
        // Door opening is enabled only when the navigation is ground-based; the OpenDoorGoal
        // depends on it.
        if (getNavigation() instanceof net.minecraft.world.entity.ai.navigation.GroundPathNavigation ground) {
            ground.setCanOpenDoors(true);
        }
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.OpenDoorGoal(this, true));
        goalSelector.addGoal(4, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(5, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
    }

    @Override
    protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(Level level) {
        return new KingdomNpcNavigation(this, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SKIN, 0);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    public KingdomNpcIdentity identity() { return identity; }
    public NativeNpcRest rest() { return rest; }

    @Override
    protected net.minecraft.world.entity.ai.Brain<? extends LivingEntity>
    makeBrain(net.minecraft.world.entity.ai.Brain.Packed saved) {
        // The brain comes from NativeNpcRest so that the rest helper's setup applies to it.
        return NativeNpcRest.makeBrain(saved);
    }

    @Override
    public void stopSleeping() {
        // The sleeping state is read before super clears it, so LAST_WOKEN is written only on a
        // real wake-up and only on the server.
        boolean wasSleeping = isSleeping();
        super.stopSleeping();
        if (wasSleeping && level() instanceof ServerLevel world) {
            getBrain().setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.LAST_WOKEN,
                    world.getGameTime());
        }
    }

    public void bind(KingdomPersonRegistry.Ticket ticket, KingdomPersonRegistry.View person) {
        // Rejects a ticket that names a different body, and also rejects binding when this body
        // already holds a ticket for its UUID.
        if (!ticket.body().equals(getUUID()) || identity.ticket(getUUID()).isPresent()) {
            throw new IllegalStateException("Body already bound");
        }
        identity = KingdomNpcIdentity.bound(ticket);
        refreshAppearance(person);
    }

    public int skinIndex() {
        // Clamps the synced value into the catalogue. Example: with 20 files, 99 becomes 19 and -3
        // becomes 0.
        return Math.max(0, Math.min(de.raldaro.kingdom.NpcSkinCatalog.FILES.size() - 1, entityData.get(SKIN)));
    }

    public void refreshAppearance(KingdomPersonRegistry.View person) {
        // Each role owns a block of indexes. Example: a female mayor leader gets 2+1=3, and a
        // female market trader with variant 1 gets 8+3+1=12.
        int skin = switch (person.role()) {
            case LEADER -> (person.mayor() ? 2 : 0) + (person.female() ? 1 : 0);
            case INNKEEPER -> 4 + (person.female() ? 1 : 0);
            case STOREKEEPER -> 6 + (person.female() ? 1 : 0);
            case MARKET_TRADER -> 8 + (person.female() ? 3 : 0) + person.variant();
        };
        // A guest slot of zero or more overrides the role skin. Example: guest 2 gives skin 16.
        entityData.set(SKIN, person.guest() >= 0 ? 14 + person.guest() : skin);
        // The name is replaced only when it is unset or still equals the last automatic name.
        if (getCustomName() == null || getCustomName().equals(lastAutomaticName)) {
            lastAutomaticName = person.displayName();
            setCustomName(lastAutomaticName);
        }
    }

    @Override
    protected net.minecraft.world.InteractionResult mobInteract(
            Player player,
            net.minecraft.world.InteractionHand hand) {
        // Previews accept the click without reaching the service.
        if (isPreview()) return net.minecraft.world.InteractionResult.SUCCESS;
        // On the client, or for a non-server player, nothing happens, but SUCCESS is still
        // returned.
        if (player instanceof ServerPlayer actor && level() instanceof ServerLevel world) {
            KingdomNpcService.interact(world, actor, this);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // The service is notified before super.die runs the normal death handling.
        if (level() instanceof ServerLevel world) KingdomNpcService.died(world, this);
        super.die(source);
    }

    /**
     * An empty override means the NPC drops no loot on death.
     */
    @Override
    protected void dropAllDeathLoot(ServerLevel world,
                                    net.minecraft.world.damagesource.DamageSource source) {}

    @Override
    public boolean shouldDropExperience() { return false; }

    @Override
    public boolean isPushable() { return !isPreview() && skinIndex() < 14 && super.isPushable(); }

    /**
     * Distance never despawns the NPC.
     */
    @Override
    public boolean removeWhenFarAway(double distanceSquared) { return false; }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Preview fields are written only for previews, so a missing key reads back as a normal
        // NPC.
        if (previewSkin >= 0) {
            output.putInt("LivingKingdomsPreviewSkin", previewSkin);
            output.putString("LivingKingdomsPreviewOwner", previewOwner);
        }
        if (lastAutomaticName != null) {
            output.store("LivingKingdomsAutomaticName", net.minecraft.network.chat.ComponentSerialization.CODEC,
                    lastAutomaticName);
        }
        // The identity payload is written on every save.
        output.store("LivingKingdomsPerson",
                KingdomNpcIdentity.PAYLOAD_CODEC, identity.payload());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        identity = KingdomNpcIdentity.fromNbt(
                input.read("LivingKingdomsPerson", KingdomNpcIdentity.PAYLOAD_CODEC).orElse(null)
                        );
        previewOwner = input.getStringOr("LivingKingdomsPreviewOwner", "");
        int savedPreview = input.getIntOr("LivingKingdomsPreviewSkin", -1);
        // A saved skin outside the catalogue is ignored instead of throwing from preview. When no
        // name is set, the fallback name is "NPC".
        if (savedPreview >= 0 && savedPreview < NpcSkinCatalog.FILES.size()) {
            preview(savedPreview, getCustomName() == null ? net.minecraft.network.chat.Component.literal("NPC")
                    : getCustomName());
        }
        // Read after preview(), which sets the custom name but leaves lastAutomaticName unchanged.
        lastAutomaticName = input.read(
                "LivingKingdomsAutomaticName",
                net.minecraft.network.chat.ComponentSerialization.CODEC).orElse(null);
        // super.readAdditionalSaveData can rebuild the brain from saved data, so rest is attached
        // to the current brain.
        rest.attach(getBrain());
    }
}
