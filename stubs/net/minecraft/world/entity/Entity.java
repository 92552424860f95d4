// Stand-in for the game's entity (net.minecraft.world.entity.Entity): id, UUID, type, level, position, tags and removal.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements AttachmentTarget {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private Vec3 position = new Vec3(0, 0, 0);
    private RemovalReason removalReason;
    /** Ticks lived; the server level counts it up before each tick. */
    public int tickCount;
    /** Seeded from the level's random, so an entity's rolls don't hang on how many entities the JVM made before. */
    protected final RandomSource random;
    protected final SynchedEntityData entityData;
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private float yRot;
    private float xRot;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        random = RandomSource.create(level == null ? 0L : level.getRandom().nextLong());
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        entityData = builder.build();
    }

    /** Called once from the constructor, before the subclass's own fields are set. */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public RandomSource getRandom() {
        return random;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    /** Held only: the name tag is not drawn here. */
    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    /** The custom name, else the type's name ("entity.<namespace>.<path>"). */
    public Component getDisplayName() {
        return customName != null ? customName
                : Component.translatable("entity." + BuiltInRegistries.ENTITY_TYPE.getKey(type).toString().replace(':', '.'));
    }

    /** Held only: the stand-in moves nothing by gravity. */
    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** Riding is not kept here: no entity is a passenger or a vehicle. */
    public boolean isPassenger() {
        return false;
    }

    public boolean isVehicle() {
        return false;
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        return false;
    }

    /**
     * Always true here, while the game's entity takes a passenger only while it has none.
     */
    protected boolean canAddPassenger(Entity passenger) {
        return true;
    }

    /** Portals are not kept here. */
    public boolean canUsePortal(boolean allowPassengers) {
        return true;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The unit vector along which the entity looks. */
    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    /** Moves to the position and turns to the rotations at once. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public double getEyeY() {
        return getEyePosition().y;
    }

    /** A humanoid's box, 0.6 wide and 1.8 tall, standing on the position; entity sizes are not kept here. */
    public AABB getBoundingBox() {
        return new AABB(position.x - 0.3, position.y, position.z - 0.3, position.x + 0.3, position.y + 1.8, position.z + 0.3);
    }

    /** Standing on a whole block height with a block with collision below. */
    public boolean onGround() {
        BlockPos below = BlockPos.containing(position.x, position.y - 0.5, position.z);
        return position.y == Math.floor(position.y) && !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }

    /** The block at the feet holds water. */
    public boolean isInWater() {
        return level.getBlockState(blockPosition()).getFluidState().getType() == Fluids.WATER;
    }

    /** Burning is not kept here. */
    public boolean isOnFire() {
        return false;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    /** The save record without the type id: the position, the subclass's data, then Fabric's persistent attachments. */
    public void saveWithoutId(ValueOutput output) {
        // Rotation, UUID and tags are not written, though the game's record holds them, so a
        // reload loses them.
        output.store("Pos", Vec3.CODEC, position);
        if (customName != null) output.store("CustomName", ComponentSerialization.CODEC, customName);
        addAdditionalSaveData(output);
        host.Attachments.save(this, output, registryAccess());
    }

    /** Reads a save record written by {@link #saveWithoutId}. */
    public void load(ValueInput input) {
        input.read("Pos", Vec3.CODEC).ifPresent(pos -> setPos(pos.x, pos.y, pos.z));
        customName = input.read("CustomName", ComponentSerialization.CODEC).orElse(null);
        readAdditionalSaveData(input);
        host.Attachments.load(this, input, registryAccess());
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    public Vec3 position() {
        return position;
    }

    /** Eyes sit 1.62 above the feet, a humanoid's height; entity sizes are not kept here. */
    public Vec3 getEyePosition() {
        return position.add(0.0, 1.62, 0.0);
    }

    /** Invisibility is not kept here: every entity is seen. */
    public boolean isInvisibleTo(Player player) {
        return false;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(new Vec3(x, y, z));
    }

    /** One game tick; the plain entity does nothing. */
    public void tick() {
    }

    /** A player's right click on the entity; a plain entity does nothing. */
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** The first reason sticks; the level drops removed entities from its lookups. */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    /**
     * The game's reasons also say whether the entity is saved; only destroy is kept here.
     */
    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_WITH_PLAYER(false),
        /**
         * The game also has CHANGED_DIMENSION, which this stub leaves out.
         */
        UNLOADED_TO_CHUNK(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
