package de.raldaro.registry;

import de.raldaro.content.block.GuildNoticePostBlock;
import de.raldaro.content.block.GuildWayshrineBlock;
import de.raldaro.content.block.KingdomAnchorBlock;
import de.raldaro.content.block.MarketStallBlock;
import de.raldaro.content.block.WallPlaqueBlock;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.ArtifactJourneyService;
import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.kingdom.KingdomBuildingService;
import de.raldaro.quest.special.MariusQuestService;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The mod's items, and the blocks its block items place, all under village-quest:<path>. */
public final class ModItems {
    /** Coins, used as icons: one crown is ten silver marks. */
    public static final Item CROWN = item("crown", Item::new, new Item.Properties());
    /**
     * Static fields register in their order here, then the static block below runs. Every item and
     * block exists once the class has loaded.
     */
    public static final Item SILVERMARK = item("silvermark", Item::new, new Item.Properties());

    public static final Item VILLAGE_CHECK = item("village_check", VillageCheckItem::new,
            new Item.Properties().stacksTo(1));
    public static final Item WEATHER_TONIC = item("weather_tonic", WeatherTonicItem::new,
            new Item.Properties().stacksTo(16));
    public static final Item VILLAGE_WATCH_SEAL = item("village_watch_seal", WatchSealItem::new,
            new Item.Properties().stacksTo(1));

    // Guild artifacts: each carries its own archive record, so none of them stacks.
    public static final Item CARAVAN_LEDGER = artifact("caravan_ledger");
    public static final Item SURVEYORS_COMPASS = item("surveyors_compass", SurveyorsCompassItem::new,
            new Item.Properties().stacksTo(1));
    // In the off hand the ring reaches 2 blocks further (its modifier is read by the artifact journey).
    public static final Item STARREACH_RING = item("starreach_ring", Item::new, new Item.Properties().stacksTo(1)
            .attributes(ItemAttributeModifiers.builder().add(Attributes.BLOCK_INTERACTION_RANGE, new AttributeModifier(
                    id("starreach_ring_reach"), 2.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.OFFHAND).build()));
    public static final Item MERCHANT_SEAL = artifact("merchant_seal");
    public static final Item SHEPHERD_FLUTE = artifact("shepherd_flute");
    public static final Item APIARISTS_SMOKER = artifact("apiarists_smoker");
    public static final Item CARTOGRAPHERS_LENS = artifact("cartographers_lens");
    public static final Item WAYFARERS_SIGIL = artifact("wayfarers_sigil");
    public static final Item GUILD_COURIERS_SATCHEL = artifact("guild_couriers_satchel");

    /**
     * The block is registered first because blockItem reads its id back from the block registry.
     */
    public static final Item GUILD_WAYSHRINE = blockItem(block("guild_wayshrine", GuildWayshrineBlock::new),
            new Item.Properties());
    public static final Item GUILD_NOTICE_POST = blockItem(block("guild_notice_post", GuildNoticePostBlock::new),
            new Item.Properties());

    static {
        // The guild archive also knows the roadwarden horn by its id.
        artifact("roadwarden_horn");
        // One building desk per role: council_desk, inn_desk, market_desk, storehouse_desk.
        for (BuildingScanner.Role role : BuildingScanner.Role.values()) {
            // Locale.ROOT keeps the lowercased id the same on every server locale. Ids must be
            // lowercase.
            blockItem(block(role.name().toLowerCase(Locale.ROOT) + "_desk",
                    properties -> new KingdomAnchorBlock(role, properties)), new Item.Properties());
        }
        blockItem(block("market_stall", MarketStallBlock::new), new Item.Properties());
        // The market sells these as project goods, one to a stack; each drops through
        // village-quest:blocks/<path>, the loot table of its own id.
        for (String plaque : List.of("apiary_charter_plaque", "village_ledger_plaque", "forge_charter_plaque",
                "market_charter_plaque", "pasture_charter_plaque", "watch_bell_reliquary")) {
            // Each plaque is a block item that stacks to one. Its id is the plaque's own path.
            blockItem(block(plaque, WallPlaqueBlock::new), new Item.Properties().stacksTo(1));
        }
    }

    private ModItems() {}

    /** Loading the class registers every item and block above. */
    public static void register() {
    }

    /**
     * Every id of this class lives in the "village-quest" namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("village-quest", path);
    }

    private static Item item(String path, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(path));
        // The key is set on the properties before the factory runs, because the item constructor
        // reads its id from them.
        return Registry.register(BuiltInRegistries.ITEM, key.identifier(), factory.apply(properties.setId(key)));
    }

    private static Item artifact(String path) {
        return item(path, Item::new, new Item.Properties().stacksTo(1));
    }

    private static Block block(String path, Function<BlockBehaviour.Properties, Block> factory) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id(path));
        // The same order holds for blocks: the id goes on the properties before construction.
        return Registry.register(BuiltInRegistries.BLOCK, key.identifier(),
                factory.apply(BlockBehaviour.Properties.of().setId(key)));
    }

    /** A plain block item, registered under its block's id. */
    private static Item blockItem(Block block, Item.Properties properties) {
        // This only works for a block already registered, since the item takes its path. The
        // item's name uses the block's translation key.
        return item(BuiltInRegistries.BLOCK.getKey(block).getPath(), itemProperties -> new BlockItem(block, itemProperties),
                properties.useBlockDescriptionPrefix());
    }

    /** Shows the state of the building desks around the player. */
    private static final class VillageCheckItem extends Item {
        VillageCheckItem(Item.Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // Only the server does the check. The client still answers SUCCESS, so the use looks
            // handled on both sides.
            if (level instanceof ServerLevel world && player instanceof ServerPlayer serverPlayer) {
                KingdomBuildingService.useVillageCheck(world, serverPlayer);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /** Points its needle at the artifact journey's target village. */
    private static final class SurveyorsCompassItem extends Item {
        SurveyorsCompassItem(Item.Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            if (!(level instanceof ServerLevel world) || !(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.SUCCESS;
            }
            // PASS when orient declines, so the use is not treated as handled.
            return ArtifactJourneyService.orient(world, serverPlayer, player.getItemInHand(hand))
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
    }

    /**
     * Turns the overworld's weather for a day: rain when it is clear, clear when it rains. One
     * tonic is used up; a tonic already at work refuses the next.
     */
    private static final class WeatherTonicItem extends Item {
        WeatherTonicItem(Item.Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // The client does nothing; the tonic state lives with the server's quest state.
            if (!(level instanceof ServerLevel world)) return InteractionResult.SUCCESS;
            QuestState state = QuestState.get(world.getServer());
            // The overworld's rain decides the turn whatever dimension the tonic is used in. FAIL
            // when start refuses, and then nothing is used up.
            if (!state.weatherTonic().start(world.getServer().overworld().isRaining())) return InteractionResult.FAIL;
            // The change is marked for saving before the tonic is spent.
            state.setDirty();
            // Creative players keep the tonic.
            if (!player.isCreative()) player.getItemInHand(hand).shrink(1);
            return InteractionResult.SUCCESS;
        }
    }

    /** Marius's watch seal: night vision for its owner and glowing monsters nearby, then a recharge. */
    private static final class WatchSealItem extends Item {
        WatchSealItem(Item.Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            if (!(level instanceof ServerLevel world) || !(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.SUCCESS;
            }
            ItemStack seal = player.getItemInHand(hand);
            // FAIL when the seal refuses to work.
            return MariusQuestService.useSeal(world, serverPlayer, seal) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
    }
}
