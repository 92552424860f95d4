// Stand-in for the game's block constants (net.minecraft.world.level.block.Blocks), registered under their minecraft: ids.
package net.minecraft.world.level.block;

import java.lang.invoke.MethodHandles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BlockSetType;

/**
 * Holds the blocks the mod names, plus the few unnamed blocks whose items it names (logs, wool,
 * the oak door...), which are only reachable through the registry. Initialising this class also
 * initialises {@link Items}, as the game's bootstrap does.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block().noLootTable().noCollision());
    public static final Block ANVIL = register("anvil", new AnvilBlock());
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", new AnvilBlock());
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", new AnvilBlock());
    public static final Block BARREL = register("barrel", new BarrelBlock());
    public static final Block BARRIER = register("barrier", new BarrierBlock().noLootTable());
    public static final Block BEEHIVE = register("beehive", new BeehiveBlock());
    public static final Block BEE_NEST = register("bee_nest", new BeehiveBlock());
    public static final Block BEETROOTS = register("beetroots", new BeetrootBlock().noCollision());
    public static final Block BELL = register("bell", new BellBlock());
    public static final Block BOOKSHELF = register("bookshelf", new Block());
    public static final Block BREWING_STAND = register("brewing_stand", new Block().lightLevel(1));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new MushroomBlock().noCollision());
    public static final Block RED_MUSHROOM = register("red_mushroom", new MushroomBlock().noCollision());
    public static final Block BUBBLE_COLUMN = register("bubble_column", new BubbleColumnBlock().noLootTable().noCollision());
    /**
     * Any block not marked noCollision counts as a full cube here, while in the game the cactus,
     * dirt path, hopper, lantern, bell, beds, fences, walls, iron bars, scaffolding and more have
     * smaller, taller or partial shapes.
     */
    public static final Block CACTUS = register("cactus", new Block());
    /**
     * Gives 15 whether lit or not; the game's campfire gives light only while it is lit.
     */
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock().lightLevel(15));
    /**
     * Likewise gives 10 even when unlit, unlike the game.
     */
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock().lightLevel(10));
    public static final Block CARROTS = register("carrots", new CarrotBlock().noCollision());
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block());
    public static final Block CAULDRON = register("cauldron", new Block());
    public static final Block WATER_CAULDRON = register("water_cauldron", new Block().dropsLike(CAULDRON));
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block COAL_ORE = register("coal_ore", new Block());
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block());
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new ChiseledBookShelfBlock());
    public static final Block COBWEB = register("cobweb", new Block().noCollision());
    public static final Block COMPOSTER = register("composter", new ComposterBlock());
    public static final WeatheringCopperBlocks COPPER_GOLEM_STATUE = new WeatheringCopperBlocks(
            new WeatheringCopperBlocks.Stages(
                    register("copper_golem_statue", new WeatheringCopperGolemStatueBlock()),
                    register("exposed_copper_golem_statue", new WeatheringCopperGolemStatueBlock()),
                    register("weathered_copper_golem_statue", new WeatheringCopperGolemStatueBlock()),
                    register("oxidized_copper_golem_statue", new WeatheringCopperGolemStatueBlock())),
            new WeatheringCopperBlocks.Stages(
                    register("waxed_copper_golem_statue", new CopperGolemStatueBlock()),
                    register("waxed_exposed_copper_golem_statue", new CopperGolemStatueBlock()),
                    register("waxed_weathered_copper_golem_statue", new CopperGolemStatueBlock()),
                    register("waxed_oxidized_copper_golem_statue", new CopperGolemStatueBlock())));
    public static final Block COBBLESTONE = register("cobblestone", new Block());
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block());
    public static final Block DIRT_PATH = register("dirt_path", new Block());
    public static final Block END_PORTAL = register("end_portal", new Block().noLootTable().noCollision().lightLevel(15));
    public static final Block FIRE = register("fire", new Block().noLootTable().noCollision().lightLevel(15));
    public static final Block SOUL_FIRE = register("soul_fire", new Block().noLootTable().noCollision().lightLevel(10));
    public static final Block FLETCHING_TABLE = register("fletching_table", new Block());
    public static final Block GRAVEL = register("gravel", new Block());
    public static final Block GRINDSTONE = register("grindstone", new GrindstoneBlock());
    public static final Block HOPPER = register("hopper", new HopperBlock());
    public static final Block IRON_ORE = register("iron_ore", new Block());
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block());
    public static final Block LANTERN = register("lantern", new LanternBlock().lightLevel(15));
    public static final Block LECTERN = register("lectern", new LecternBlock());
    public static final Block LOOM = register("loom", new Block());
    public static final Block MAGMA_BLOCK = register("magma_block", new Block().lightLevel(3));
    public static final Block MELON = register("melon", new Block());
    public static final Block MELON_STEM = register("melon_stem", new StemBlock().noCollision());
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", new StemBlock().noCollision());
    public static final Block NETHER_PORTAL = register("nether_portal", new Block().noLootTable().noCollision().lightLevel(11));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block());
    public static final Block POTATOES = register("potatoes", new PotatoBlock().noCollision());
    public static final Block PUMPKIN = register("pumpkin", new PumpkinBlock());
    /**
     * Never collides here; in the game powder snow has a collision shape for some entities, such
     * as one wearing leather boots.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new PowderSnowBlock().noCollision());
    public static final Block SEAGRASS = register("seagrass", new SeagrassBlock().noCollision());
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new TallSeagrassBlock().noCollision());
    public static final Block SMITHING_TABLE = register("smithing_table", new SmithingTableBlock());
    public static final Block SMOKER = register("smoker", new Block());
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block());
    public static final Block SOUL_SAND = register("soul_sand", new Block());
    public static final Block SOUL_SOIL = register("soul_soil", new Block());
    public static final Block STONECUTTER = register("stonecutter", new Block());
    public static final Block STRAW_BED = register("straw_bed", new StrawBedBlock());
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock().noCollision());
    public static final Block TORCH = register("torch", new TorchBlock().noCollision().lightLevel(14));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock().noCollision().dropsLike(TORCH).lightLevel(14));
    public static final Block TORCHFLOWER = register("torchflower", new FlowerBlock().noCollision());
    public static final Block TORCHFLOWER_CROP = register("torchflower_crop", new TorchflowerCropBlock().noCollision());
    public static final Block WHEAT = register("wheat", new CropBlock().noCollision());
    public static final Block WITHER_ROSE = register("wither_rose", new FlowerBlock().noCollision());
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new WitherSkullBlock());
    public static final Block WITHER_SKELETON_WALL_SKULL = register("wither_skeleton_wall_skull",
            new WitherWallSkullBlock().dropsLike(WITHER_SKELETON_SKULL));

    static {
        // Blocks of items the mod names whose blocks it does not name.
        for (String wood : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
                "cherry", "pale_oak"}) {
            register(wood + "_log", new RotatedPillarBlock());
        }
        for (DyeColor color : DyeColor.values()) {
            register(color.getName() + "_wool", new Block());
        }
        register("ancient_debris", new Block());
        // Gives no light here; in the game a lit candle block gives 3 for each candle in it.
        register("candle", new CandleBlock());
        register("carved_pumpkin", new CarvedPumpkinBlock());
        // Gives no light here, unlike the game's jack o'lantern, which gives 15.
        register("jack_o_lantern", new CarvedPumpkinBlock());
        register("cobblestone_wall", new WallBlock());
        register("dandelion", new FlowerBlock().noCollision());
        register("poppy", new FlowerBlock().noCollision());
        register("fern", new Block().noCollision());
        register("hay_block", new HayBlock());
        register("oak_door", new DoorBlock(BlockSetType.OAK));
        register("oak_fence", new FenceBlock());
        register("oak_slab", new SlabBlock());
        register("redstone_wire", new RedstoneWireBlock().noCollision());
    }

    static {
        // Blocks of the items the market catalogs name by id only.
        for (String flower : new String[] {"allium", "azure_bluet", "oxeye_daisy"}) {
            register(flower, new FlowerBlock().noCollision());
        }
        for (String id : new String[] {"comparator", "dispenser", "dropper", "observer", "piston", "sticky_piston",
                "scaffolding", "tinted_glass", "waxed_cut_copper", "honeycomb_block", "oak_sign", "spruce_sign"}) {
            register(id, new Block());
        }
        register("dark_oak_fence", new FenceBlock());
        register("spruce_fence", new FenceBlock());
        register("activator_rail", new PoweredRailBlock().noCollision());
        register("detector_rail", new DetectorRailBlock().noCollision());
        register("iron_bars", new IronBarsBlock());
        register("iron_chain", new ChainBlock());
        register("lightning_rod", new LightningRodBlock());
        register("honey_block", new HoneyBlock());
        register("target", new TargetBlock());
        register("oak_trapdoor", new TrapDoorBlock());
        register("oak_fence_gate", new FenceGateBlock());
        // Gives no light here, unlike the game's soul lantern, which gives 10.
        register("soul_lantern", new LanternBlock());
        register("white_bed", new BedBlock());
        register("white_carpet", new WoolCarpetBlock());
        register("waxed_cut_copper_stairs", new StairBlock());
        register("tripwire", new TripWireBlock().noCollision());
        register("skeleton_skull", new SkullBlock(SkullBlock.Types.SKELETON));
        register("zombie_head", new SkullBlock(SkullBlock.Types.ZOMBIE));
        register("creeper_head", new SkullBlock(SkullBlock.Types.CREEPER));
        register("player_head", new PlayerHeadBlock());
    }
    static {
        // Keep last: the items of these blocks come next, as in the game's bootstrap.
        try {
            MethodHandles.lookup().ensureInitialized(Items.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <B extends Block> B register(String id, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), block);
    }
}
