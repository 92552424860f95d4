// Stand-in for the game's ids of loot tables outside blocks and entities (net.minecraft.world.level.storage.loot.BuiltInLootTables).
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltInLootTables {
    private BuiltInLootTables() {}

    public static final ResourceKey<LootTable> HARVEST_BEEHIVE = key("harvest/beehive");
    public static final ResourceKey<LootTable> HARVEST_SWEET_BERRY_BUSH = key("harvest/sweet_berry_bush");
    public static final ResourceKey<LootTable> CARVE_PUMPKIN = key("carve/pumpkin");
    public static final ResourceKey<LootTable> SHEAR_SHEEP = key("shearing/sheep");
    public static final ResourceKey<LootTable> SHEAR_MOOSHROOM = key("shearing/mooshroom");
    public static final ResourceKey<LootTable> SHEAR_SNOW_GOLEM = key("shearing/snow_golem");
    public static final ResourceKey<LootTable> BOGGED_SHEAR = key("shearing/bogged");
    public static final ResourceKey<LootTable> ARMADILLO_BRUSH = key("brush/armadillo");

    /**
     * Only builds the key: the game's helper also records it among all built-in tables and rejects
     * a repeated path.
     */
    private static ResourceKey<LootTable> key(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace(path));
    }
}
