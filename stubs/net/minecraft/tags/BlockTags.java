// Stand-in for the game's block tag keys (net.minecraft.tags.BlockTags); members are host data bound on the block registry.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Only these block tags exist here, while the game defines many more. Each key has the same
 * registry and id as the game's, but which blocks a tag holds is not set in this stub.
 */
public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> CONVERTIBLE_TO_MUD = create("convertible_to_mud");
    public static final TagKey<Block> COPPER = create("copper");
    public static final TagKey<Block> COPPER_CHESTS = create("copper_chests");
    public static final TagKey<Block> COPPER_GOLEM_STATUES = create("copper_golem_statues");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> REPLACEABLE = create("replaceable");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");
    public static final TagKey<Block> UNDERWATER_BONEMEALS = create("underwater_bonemeals");
    public static final TagKey<Block> WALLS = create("walls");
    public static final TagKey<Block> WALL_CORALS = create("wall_corals");
    public static final TagKey<Block> WITHER_SUMMON_BASE_BLOCKS = create("wither_summon_base_blocks");
    public static final TagKey<Block> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<Block> WOOL_CARPETS = create("wool_carpets");

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
