// Stand-in for the game's entity type (net.minecraft.world.entity.EntityType): registered in BuiltInRegistries.ENTITY_TYPE by id.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class EntityType<T extends Entity> {
    /** The death-drop table, named "entities/<path>" after the registry id. */
    public Optional<ResourceKey<LootTable>> getDefaultLootTable() {
        return Optional.of(ResourceKey.create(Registries.LOOT_TABLE,
                BuiltInRegistries.ENTITY_TYPE.getKey(this).withPath(path -> "entities/" + path)));
    }

    @Override
    public String toString() {
        return "EntityType{" + BuiltInRegistries.ENTITY_TYPE.getKey(this) + "}";
    }
}
