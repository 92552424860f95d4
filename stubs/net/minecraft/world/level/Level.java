// Stand-in for the game's level (net.minecraft.world.level.Level): blocks (air by default), entities, game time, day time, weather and difficulty.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Every chunk counts as loaded. Subclasses (the server level) advance the clocks and set weather
 * and difficulty through the protected fields. Dimension keys are compared with ==, so a level of
 * the overworld must be given {@link #OVERWORLD} itself.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private static final RegistryAccess REGISTRY_ACCESS =
            RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The game's registries (the built-in ones; the host has no data packs). */
    public RegistryAccess registryAccess() {
        return REGISTRY_ACCESS;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** The day clock: 0 is sunrise, 24000 ticks make a day. */
    public long getOverworldClockTime() {
        return dayTime;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public boolean isRainingAt(BlockPos pos) {
        return raining;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return chunkAt(pos).getBlockState(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** True when the block changed. The chunk write is the call the mod's mixin wraps. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        LevelChunk chunk = chunkAt(pos);
        return chunk.setBlockState(pos, state, flags) != null;
    }

    /**
     * Plain: true when the blocks at the entity's feet and head are air; block shapes and other
     * entities are not checked.
     */
    public boolean noCollision(Entity entity) {
        BlockPos feet = entity.blockPosition();
        return getBlockState(feet).is(Blocks.AIR) && getBlockState(feet.above()).is(Blocks.AIR);
    }

    private LevelChunk chunkAt(BlockPos pos) {
        return chunks.computeIfAbsent(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), key -> new LevelChunk());
    }

    /** False for a removed entity, one of another level, or a UUID already present. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entity.level() != this || getEntity(entity.getUUID()) != null) return false;
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Removed entities are dropped from the level when looked up. */
    public Entity getEntity(UUID uuid) {
        Entity entity = entities.get(uuid);
        if (entity != null && entity.isRemoved()) {
            entities.remove(uuid);
            return null;
        }
        return entity;
    }

    /** The live entities in the order they were added (for the host's entity ticking). */
    public List<Entity> getAllEntities() {
        entities.values().removeIf(Entity::isRemoved);
        return List.copyOf(entities.values());
    }
}
