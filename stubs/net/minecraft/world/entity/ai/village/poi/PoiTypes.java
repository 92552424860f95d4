// Stand-in for the game's point-of-interest kinds (net.minecraft.world.entity.ai.village.poi.PoiTypes), registered in
// BuiltInRegistries.POINT_OF_INTEREST_TYPE: homes, the meeting point and the job sites whose blocks the stand-in has.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class PoiTypes {
    private PoiTypes() {}

    public static final ResourceKey<PoiType> BUTCHER = job("butcher", Blocks.SMOKER);
    public static final ResourceKey<PoiType> CARTOGRAPHER = job("cartographer", Blocks.CARTOGRAPHY_TABLE);
    public static final ResourceKey<PoiType> CLERIC = job("cleric", Blocks.BREWING_STAND);
    public static final ResourceKey<PoiType> FARMER = job("farmer", Blocks.COMPOSTER);
    public static final ResourceKey<PoiType> FISHERMAN = job("fisherman", Blocks.BARREL);
    public static final ResourceKey<PoiType> FLETCHER = job("fletcher", Blocks.FLETCHING_TABLE);
    /**
     * The game also counts lava and powder snow cauldrons; here only the plain and water ones
     * match.
     */
    public static final ResourceKey<PoiType> LEATHERWORKER = register("leatherworker",
            new PoiType(state -> state.is(Blocks.CAULDRON) || state.is(Blocks.WATER_CAULDRON), 1, 1));
    public static final ResourceKey<PoiType> LIBRARIAN = job("librarian", Blocks.LECTERN);
    public static final ResourceKey<PoiType> MASON = job("mason", Blocks.STONECUTTER);
    public static final ResourceKey<PoiType> SHEPHERD = job("shepherd", Blocks.LOOM);
    public static final ResourceKey<PoiType> TOOLSMITH = job("toolsmith", Blocks.SMITHING_TABLE);
    public static final ResourceKey<PoiType> WEAPONSMITH = job("weaponsmith", Blocks.GRINDSTONE);
    /** The head half of every bed. */
    public static final ResourceKey<PoiType> HOME = register("home", new PoiType(
            state -> state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD, 1, 1));
    public static final ResourceKey<PoiType> MEETING = register("meeting", new PoiType(state -> state.is(Blocks.BELL), 32, 6));

    /** The kind the block state is, if any. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        // The game looks the state up in a map filled at registration and rejects a state claimed
        // by two kinds; this scan takes the first match in registry order.
        return BuiltInRegistries.POINT_OF_INTEREST_TYPE.listElements()
                .filter(holder -> holder.value().is(state)).findFirst().map(holder -> holder);
    }

    private static ResourceKey<PoiType> job(String name, Block block) {
        return register(name, new PoiType(state -> state.is(block), 1, 1));
    }

    private static ResourceKey<PoiType> register(String name, PoiType type) {
        Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(name), type);
        return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(name));
    }
}
