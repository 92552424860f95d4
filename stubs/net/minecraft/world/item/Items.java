// Stand-in for the game's item constants (net.minecraft.world.item.Items), registered under their minecraft: ids.
package net.minecraft.world.item;

import java.lang.invoke.MethodHandles;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.UseRemainder;
import net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Holds the items the mod names, plus the items of the blocks it names, which are only reachable
 * through the registry and {@link Block#asItem()}. Prototypes carry the stack size, food and
 * remainders of the game's items.
 */
public final class Items {
    private Items() {}

    static {
        // Block items need their blocks first.
        try {
            MethodHandles.lookup().ensureInitialized(Blocks.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the items set up in this class are registered in this stub, unlike the game, which
     * registers every item, so looking up any other id in BuiltInRegistries.ITEM finds nothing.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item ACACIA_LOG = block("acacia_log");
    public static final Item BIRCH_LOG = block("birch_log");
    public static final Item CHERRY_LOG = block("cherry_log");
    public static final Item DARK_OAK_LOG = block("dark_oak_log");
    public static final Item JUNGLE_LOG = block("jungle_log");
    public static final Item MANGROVE_LOG = block("mangrove_log");
    public static final Item OAK_LOG = block("oak_log");
    public static final Item PALE_OAK_LOG = block("pale_oak_log");
    public static final Item SPRUCE_LOG = block("spruce_log");
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item ANCIENT_DEBRIS = block("ancient_debris");
    public static final Item BAKED_POTATO = register("baked_potato", new Item(food()));
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item BLAZE_ROD = item("blaze_rod");
    public static final Item EGG = register("egg", new EggItem(new Item.Properties().stacksTo(16)));
    public static final Item BLUE_EGG = register("blue_egg", new EggItem(new Item.Properties().stacksTo(16)));
    public static final Item BROWN_EGG = register("brown_egg", new EggItem(new Item.Properties().stacksTo(16)));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item BOOK = item("book");
    /**
     * Sets only a stack size of one, unlike the game's bow, which also has durability.
     */
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().stacksTo(1)));
    public static final Item BREAD = register("bread", new Item(food()));
    public static final Item BRUSH = register("brush", new BrushItem(new Item.Properties().stacksTo(1)));
    public static final Item BUCKET = register("bucket", new BucketItem(new Item.Properties().stacksTo(16)));
    public static final Item CAMPFIRE = block(Blocks.CAMPFIRE);
    public static final Item CANDLE = block("candle");
    public static final Item CARROT_ON_A_STICK = register("carrot_on_a_stick",
            new FoodOnAStickItem(new Item.Properties().stacksTo(1)));
    public static final Item WARPED_FUNGUS_ON_A_STICK = register("warped_fungus_on_a_stick",
            new FoodOnAStickItem(new Item.Properties().stacksTo(1)));
    public static final Item CARVED_PUMPKIN = block("carved_pumpkin");
    public static final Item JACK_O_LANTERN = block("jack_o_lantern");
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item MINECART = register("minecart", new MinecartItem(new Item.Properties().stacksTo(1)));
    public static final Item CHEST_MINECART = register("chest_minecart",
            new MinecartItem(new Item.Properties().stacksTo(1)));
    public static final Item HOPPER_MINECART = register("hopper_minecart",
            new MinecartItem(new Item.Properties().stacksTo(1)));
    public static final Item CHISELED_BOOKSHELF = block(Blocks.CHISELED_BOOKSHELF);
    public static final Item CARROT = register("carrot", new BlockItem(Blocks.CARROTS, food()));
    public static final Item COAL = item("coal");
    public static final Item COD = register("cod", new Item(food()));
    public static final Item COOKED_COD = register("cooked_cod", new Item(food()));
    public static final Item COBBLESTONE = block("cobblestone");
    public static final Item COBBLESTONE_WALL = block("cobblestone_wall");
    public static final Item COMPASS = register("compass", new CompassItem(new Item.Properties()));
    public static final Item COMPOSTER = block(Blocks.COMPOSTER);
    public static final Item COPPER_INGOT = item("copper_ingot");
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final ColoredItems<CushionItem> CUSHION = new ColoredItems<>(
            color -> register(color.getName() + "_cushion", new CushionItem(new Item.Properties())));
    public static final Item DANDELION = block("dandelion");
    public static final Item POPPY = block("poppy");
    public static final Item FERN = block("fern");
    public static final Item DIAMOND = item("diamond");
    public static final Item EMERALD = item("emerald");
    /**
     * Holds no stored enchantments and no glint override, unlike the game's enchanted book, which
     * carries both as default components.
     */
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle");
    public static final Item MAP = register("map", new EmptyMapItem(new Item.Properties()));
    public static final Item FILLED_MAP = register("filled_map", new MapItem(new Item.Properties()));
    public static final Item FEATHER = item("feather");
    public static final Item FISHING_ROD = register("fishing_rod", new FishingRodItem(new Item.Properties().stacksTo(1)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new BottleItem(new Item.Properties()));
    public static final Item ITEM_FRAME = register("item_frame", new ItemFrameItem(new Item.Properties()));
    public static final Item GLOW_ITEM_FRAME = register("glow_item_frame", new ItemFrameItem(new Item.Properties()));
    public static final Item HAY_BLOCK = block("hay_block");
    public static final Item HONEYCOMB = register("honeycomb", new HoneycombItem(new Item.Properties()));
    /**
     * Has no food component, unlike the game's honey bottle, which also restores hunger when
     * drunk.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().stacksTo(16)
            .craftRemainder(GLASS_BOTTLE)
            .component(DataComponents.CONSUMABLE, new Consumable(List.of(new RemoveStatusEffectsConsumeEffect())))
            .component(DataComponents.USE_REMAINDER, new UseRemainder(new ItemStackTemplate(GLASS_BOTTLE)))));
    public static final Item HOPPER = block(Blocks.HOPPER);
    public static final Item INK_SAC = register("ink_sac", new InkSacItem(new Item.Properties()));
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item IRON_NUGGET = item("iron_nugget");
    /**
     * Has no durability or tool component here, unlike the game's pickaxe.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    /**
     * Has no durability or weapon stats here, unlike the game's sword.
     */
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LANTERN = block(Blocks.LANTERN);
    public static final Item LEAD = register("lead", new LeadItem(new Item.Properties()));
    public static final Item LEATHER = item("leather");
    public static final Item NAME_TAG = register("name_tag", new NameTagItem(new Item.Properties()));
    public static final Item NETHER_STAR = item("nether_star");
    public static final Item NETHERITE_INGOT = item("netherite_ingot");
    public static final Item OAK_DOOR = register("oak_door",
            new DoubleHighBlockItem(blockOf("oak_door"), new Item.Properties()));
    public static final Item OAK_FENCE = block("oak_fence");
    public static final Item OAK_SLAB = block("oak_slab");
    public static final Item PAINTING = register("painting", new HangingEntityItem(new Item.Properties()));
    public static final Item PAPER = item("paper");
    public static final Item POTATO = register("potato", new BlockItem(Blocks.POTATOES, food()));
    public static final Item POTION = register("potion", new PotionItem(new Item.Properties().stacksTo(1)
            .component(DataComponents.CONSUMABLE, new Consumable(List.of()))
            .component(DataComponents.USE_REMAINDER, new UseRemainder(new ItemStackTemplate(GLASS_BOTTLE)))));
    public static final Item PUMPKIN = block("pumpkin");
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(food()));
    public static final Item REDSTONE = register("redstone", new BlockItem(blockOf("redstone_wire"), new Item.Properties()));
    public static final Item RAW_GOLD = item("raw_gold");
    public static final Item RAW_IRON = item("raw_iron");
    /**
     * Has no durability here, unlike the game's shears.
     */
    public static final Item SHEARS = register("shears", new ShearsItem(new Item.Properties().stacksTo(1)));
    /**
     * Has no durability here, unlike the game's shield.
     */
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SMOKER = block(Blocks.SMOKER);
    public static final Item TORCH = register("torch",
            new StandingAndWallBlockItem(Blocks.TORCH, Blocks.WALL_TORCH, new Item.Properties()));
    public static final Item WHEAT = item("wheat");
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new StandingAndWallBlockItem(
            Blocks.WITHER_SKELETON_SKULL, Blocks.WITHER_SKELETON_WALL_SKULL, new Item.Properties()));
    public static final ColoredItems<Item> WOOL = new ColoredItems<>(color -> block(color.getName() + "_wool"));
    public static final Item WRITABLE_BOOK = register("writable_book", new WritableBookItem(new Item.Properties().stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", new WrittenBookItem(new Item.Properties().stacksTo(16)));

    static {
        // Items of the blocks the mod names, reachable through Block.asItem() and the registry.
        for (Block block : List.of(Blocks.ANVIL, Blocks.CHIPPED_ANVIL, Blocks.DAMAGED_ANVIL, Blocks.BARRIER,
                Blocks.BEEHIVE, Blocks.BEE_NEST, Blocks.BELL, Blocks.BOOKSHELF, Blocks.BREWING_STAND,
                Blocks.BROWN_MUSHROOM, Blocks.RED_MUSHROOM, Blocks.CACTUS, Blocks.SOUL_CAMPFIRE,
                Blocks.CARTOGRAPHY_TABLE, Blocks.CAULDRON, Blocks.COBWEB, Blocks.FLETCHING_TABLE, Blocks.GRINDSTONE,
                Blocks.LECTERN, Blocks.LOOM, Blocks.MAGMA_BLOCK, Blocks.POINTED_DRIPSTONE, Blocks.SEAGRASS,
                Blocks.SMITHING_TABLE, Blocks.SMOOTH_STONE, Blocks.SOUL_SAND, Blocks.SOUL_SOIL, Blocks.STONECUTTER,
                Blocks.TORCHFLOWER, Blocks.WITHER_ROSE)) {
            block(block);
        }
        register("straw_bed", new BlockItem(Blocks.STRAW_BED, new Item.Properties().stacksTo(1)));
        for (var stages : List.of(Blocks.COPPER_GOLEM_STATUE.weathering(), Blocks.COPPER_GOLEM_STATUE.waxed())) {
            for (Block block : List.of(stages.unaffected(), stages.exposed(), stages.weathered(), stages.oxidized())) {
                block(block);
            }
        }
        // Crops and stems are placed by their seeds or produce.
        register("beetroot_seeds", new BlockItem(Blocks.BEETROOTS, new Item.Properties()));
        register("sweet_berries", new BlockItem(Blocks.SWEET_BERRY_BUSH, food()));
        register("torchflower_seeds", new BlockItem(Blocks.TORCHFLOWER_CROP, new Item.Properties()));
        register("melon_seeds", new BlockItem(Blocks.MELON_STEM, new Item.Properties()));
        register("pumpkin_seeds", new BlockItem(Blocks.PUMPKIN_STEM, new Item.Properties()));
        // Items the mod's reward registry names only by id (tools stack to one).
        for (String id : List.of("glass", "stone_bricks", "rail", "powered_rail", "golden_apple", "golden_carrot",
                "shulker_shell")) {
            item(id);
        }
        for (String id : List.of("diamond_pickaxe", "diamond_boots", "netherite_pickaxe", "netherite_sword")) {
            // Only the stack size is set here, unlike the game, where these tools, weapons and
            // boots also carry durability and their tool, weapon or equipment components.
            register(id, new Item(new Item.Properties().stacksTo(1)));
        }
    }

    static {
        // Items the market catalogs name by id only.
        for (String id : new String[] {"allium", "azure_bluet", "oxeye_daisy", "comparator", "dispenser", "dropper",
                "observer", "piston", "sticky_piston", "scaffolding", "tinted_glass", "waxed_cut_copper",
                "honeycomb_block", "oak_sign", "spruce_sign", "dark_oak_fence", "spruce_fence", "activator_rail",
                "detector_rail", "iron_bars", "iron_chain", "lightning_rod", "honey_block", "target", "oak_trapdoor",
                "oak_fence_gate", "soul_lantern", "white_bed", "white_carpet", "waxed_cut_copper_stairs",
                "skeleton_skull", "zombie_head", "creeper_head", "player_head", "melon"}) {
            block(id);
        }
        register("string", new BlockItem(blockOf("tripwire"), new Item.Properties()));
        for (String id : new String[] {"charcoal", "rabbit_hide", "stick"}) {
            item(id);
        }
        for (String id : new String[] {"beef", "cooked_beef", "beetroot"}) {
            register(id, new Item(food()));
        }
        register("black_dye", new DyeItem(new Item.Properties()));
        register("spyglass", new SpyglassItem(new Item.Properties().stacksTo(1)));
    }

    /**
     * Gives only a consumable with no effects, unlike the game, whose foods also carry a food
     * component with nutrition and saturation.
     */
    private static Item.Properties food() {
        return new Item.Properties().component(DataComponents.CONSUMABLE, new Consumable(List.of()));
    }

    private static Item item(String id) {
        return register(id, new Item(new Item.Properties()));
    }

    /** The block item of a block, under the block's id. */
    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    /** The block item of the block registered under the same id. */
    private static Item block(String id) {
        return block(blockOf(id));
    }

    private static Block blockOf(String id) {
        return BuiltInRegistries.BLOCK.get(Identifier.withDefaultNamespace(id)).orElseThrow().value();
    }

    private static <T extends Item> T register(String id, T item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(id), item);
    }
}
