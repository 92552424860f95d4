// Stand-in for the game's level (net.minecraft.world.level.Level): blocks (air by default), entities, game time, day time, weather and difficulty.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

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

    /** Overworld heights: y -64 up to 319. */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;
    private static final int SEA_LEVEL = 63;

    /**
     * The stand-in generates no terrain: biomes are host data, plains wherever none was set. The registry is the
     * level's worldgen/biome registry (through {@link #registryAccess}), where its tags are bound.
     */
    private static final Registry<Biome> BIOMES =
            Registry.register(BuiltInRegistries.REGISTRY, Registries.BIOME.identifier(), new Registry<>(Registries.BIOME));
    private static final Holder<Biome> PLAINS =
            BIOMES.wrapAsHolder(Registry.register(BIOMES, Identifier.withDefaultNamespace("plains"), new Biome()));

    /**
     * Seeded with 0, so every run draws the same numbers; the game's level random is not
     * fixed-seeded.
     */
    private final RandomSource random = RandomSource.create(0L);
    private final WorldBorder worldBorder = new WorldBorder();

    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    /** Biomes set by the host, per 4x4x4 cell as the game keeps them. */
    private final Map<BlockPos, Holder<Biome>> biomes = new HashMap<>();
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

    /** The server of a server level; none here (a client's level). */
    public MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    /**
     * Fixed for every dimension here; the game takes sea level and the height range from each
     * dimension.
     */
    public int getSeaLevel() {
        return SEA_LEVEL;
    }

    public int getMinY() {
        return MIN_Y;
    }

    public int getMaxY() {
        return MAX_Y;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** Every chunk counts as loaded. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).is(Blocks.AIR);
    }

    /** One above the top block of the kind in the column, or the bottom of the world when there is none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = MAX_Y; y >= MIN_Y; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            boolean top = switch (type) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> !state.is(Blocks.AIR);
                case MOTION_BLOCKING -> blocksMotion(state, pos);
                case MOTION_BLOCKING_NO_LEAVES -> blocksMotion(state, pos) && !state.is(BlockTags.LEAVES);
            };
            if (top) return y + 1;
        }
        return MIN_Y;
    }

    private boolean blocksMotion(BlockState state, BlockPos pos) {
        return !state.getCollisionShape(this, pos).isEmpty() || !state.getFluidState().isEmpty();
    }

    /** Nothing that stops motion above the position (light is not kept here). */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biomes.getOrDefault(new BlockPos(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2), PLAINS);
    }

    /** Host data, as the fillbiome command sets it: the biome of every cell the box touches (registered on first use). */
    public void fillBiome(BlockPos from, BlockPos to, Identifier biome) {
        Holder<Biome> holder = BIOMES.get(biome).map(found -> (Holder<Biome>) found)
                .orElseGet(() -> BIOMES.wrapAsHolder(Registry.register(BIOMES, biome, new Biome())));
        for (int x = Math.min(from.getX(), to.getX()) >> 2; x <= Math.max(from.getX(), to.getX()) >> 2; x++) {
            for (int y = Math.min(from.getY(), to.getY()) >> 2; y <= Math.max(from.getY(), to.getY()) >> 2; y++) {
                for (int z = Math.min(from.getZ(), to.getZ()) >> 2; z <= Math.max(from.getZ(), to.getZ()) >> 2; z++) {
                    biomes.put(new BlockPos(x, y, z), holder);
                }
            }
        }
    }

    /** Plain: the blocks in the box have no collision; other entities are not checked. */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /** Anyone may change any block here (no spawn protection). */
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    /** The live entities of the class whose boxes meet the area. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        getEntities(EntityTypeTest.forClass(type), area, filter, found, Integer.MAX_VALUE);
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    /** Adds the matching live entities whose boxes meet the area to {@code out}, at most {@code max} of them. */
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> filter,
            List<? super T> out, int max) {
        for (Entity entity : getAllEntities()) {
            if (out.size() >= max) return;
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(area) && filter.test(cast)) out.add(cast);
        }
    }

    /** The day clock: 0 is sunrise, 24000 ticks make a day. */
    public long getOverworldClockTime() {
        return dayTime;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public boolean isRaining() {
        return raining;
    }

    /**
     * The position is ignored; the game's check also needs open sky above it and a biome where
     * rain falls.
     */
    public boolean isRainingAt(BlockPos pos) {
        return raining;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    /**
     * Positions above or below the height range read a chunk here as anywhere; the game gives void
     * air there.
     */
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
        return chunks.computeIfAbsent(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), key -> new LevelChunk(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4)));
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

    /** The live entity with the network id, or null. */
    public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    /**
     * Plain ray cast: the first block with collision along the segment, sampled every tenth of a block
     * (whole blocks only, as every collision shape here is a full block), else a miss at the end.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 10));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            BlockPos pos = BlockPos.containing(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t,
                    from.z + (to.z - from.z) * t);
            if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) {
                return new BlockHitResult(pos);
            }
        }
        return BlockHitResult.miss(BlockPos.containing(to.x, to.y, to.z));
    }

    /** Sound only shows; it does nothing here. */
    public void playSound(Entity source, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource category, float volume, float pitch) {
    }

    /** The live entities in the order they were added (for the host's entity ticking). */
    public List<Entity> getAllEntities() {
        entities.values().removeIf(Entity::isRemoved);
        return List.copyOf(entities.values());
    }
}
