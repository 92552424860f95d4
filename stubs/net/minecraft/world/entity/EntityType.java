// Stand-in for the game's entity type (net.minecraft.world.entity.EntityType): registered in BuiltInRegistries.ENTITY_TYPE by id.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;

    /** A type the host cannot make new entities of (the vanilla stand-ins). */
    EntityType() {
        this(null);
    }

    private EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    /** A new entity of this type in the level, not yet added to it; null when the type has no factory here. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    /** The death-drop table, named "entities/<path>" after the registry id. */
    public Optional<ResourceKey<LootTable>> getDefaultLootTable() {
        return Optional.of(ResourceKey.create(Registries.LOOT_TABLE,
                BuiltInRegistries.ENTITY_TYPE.getKey(this).withPath(path -> "entities/" + path)));
    }

    /** "entity.<namespace>.<path>" of the registry id. */
    public String getDescriptionId() {
        net.minecraft.resources.Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public String toString() {
        return "EntityType{" + BuiltInRegistries.ENTITY_TYPE.getKey(this) + "}";
    }

    /** Makes a new entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** What a type is made with. Plain: only the factory is kept (categories and sizes are not used here). */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /**
         * The category is dropped here, while the game's type keeps it.
         */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        /**
         * Width and height are dropped here, while the game's type keeps them as its dimensions.
         */
        public Builder<T> sized(float width, float height) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory);
        }
    }
}
