package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.raldaro.content.block.KingdomAnchorBlock;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.shrine.VillageBondType;
import de.raldaro.village.VillageLifeState;
import de.raldaro.village.VillageNeed;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Set-up for the market tests: a founded village with a council, a warmed-up inn and a market with one stand, whose
 * scans stand in for the building service's (renewed before every tick; the service's own scans of the bare ground
 * come later in the tick). The player waits 100 blocks away (within the NPC controller's reach) until the trader has
 * arrived.
 */
final class MarketTown {
    /**
     * The scans below name these positions: the stand is 2 blocks south of the market desk, with
     * the counter east of it and the chest south of the counter.
     */
    static final BlockPos ARRIVAL = new BlockPos(0, 64, 0);
    static final BlockPos INN = new BlockPos(20, 64, 0);
    static final BlockPos MARKET = new BlockPos(40, 64, 0);
    static final BlockPos STAND = new BlockPos(40, 64, 2);
    static final BlockPos COUNTER = new BlockPos(41, 64, 2);
    static final BlockPos CHEST = new BlockPos(41, 64, 3);

    Host host;
    Client client;
    final UUID village = UUID.randomUUID();
    final UUID council = UUID.randomUUID();
    final UUID inn = UUID.randomUUID();
    final UUID market = UUID.randomUUID();
    /**
     * The counter serves as both counter and stall, and the chest as the stand's container.
     */
    final BuildingScanner.Report marketScan = new BuildingScanner.Report(BuildingScanner.Role.MARKET,
            BuildingScanner.Status.VALID, Map.of(), Map.of(BuildingScanner.Feature.COUNTER, Set.of(COUNTER),
            BuildingScanner.Feature.STALL, Set.of(COUNTER), BuildingScanner.Feature.CONTAINER, Set.of(CHEST)),
            Set.of(MARKET, STAND));
    /**
     * The inn's table is one block east of its desk.
     */
    final BuildingScanner.Report innScan = new BuildingScanner.Report(BuildingScanner.Role.INN,
            BuildingScanner.Status.VALID, Map.of(), Map.of(BuildingScanner.Feature.TABLE, Set.of(INN.offset(1, 0, 0))),
            Set.of(INN));

    /** Founds the town for a joined player "Mara", then ticks into the market window until the trader stands there. */
    static MarketTown open(Path world) {
        MarketTown town = founded(world);
        town.tickUntilTrader();
        return town;
    }

    /** Founds the town for a joined player "Mara"; the market has not opened yet. */
    static MarketTown founded(Path world) {
        MarketTown town = new MarketTown();
        town.host = Host.start(world);
        town.client = town.host.join("Mara");
        // The player is moved away before founding and stays away until the trader has arrived.
        town.away();
        town.found();
        return town;
    }

    /**
     * Puts Mara's village network into the world folder before the world starts, as a world saved earlier holds it:
     * her slot 0 is a granary at the town's anchor that needs {@code need}.
     */
    static void savedNetwork(Path world, VillageNeed need) throws IOException {
        // The tag names and the schema version 2 must match what the village network loads from a
        // saved world.
        CompoundTag village = new CompoundTag();
        village.putString("owner", NameAndId.createOffline("Mara").id().toString());
        village.putInt("index", 0);
        village.putString("type", VillageBondType.GRANARY.name());
        village.putInt("x", 0);
        village.putInt("z", 0);
        village.putString("need", need.name());
        // Every counter starts at 0, as in a network that has not supplied anything yet.
        for (String count : List.of("cyclesCompleted", "revision", "supplied")) village.putInt(count, 0);
        village.putLong("lastSupplyDay", 0L);
        ListTag villages = new ListTag();
        villages.add(village);
        CompoundTag data = new CompoundTag();
        data.putInt("schemaVersion", 2);
        data.put("villages", villages);
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        // The file sits under data/minecraft in the world folder, where the network is read when
        // the world starts.
        Path file = world.resolve("data/minecraft/village_quest_village_network.dat");
        // A fresh world folder has no data directory yet.
        Files.createDirectories(file.getParent());
        // The file is written as gzip-compressed NBT.
        NbtIo.writeCompressed(root, file);
    }

    /**
     * Reloads the host's data packs with the market's data: the loot tables of {@link #lootTables} and the grain
     * recipes (nine wheat to a hay block and back, three wheat to bread).
     */
    static void loadMarketData(Host host, Item missing) {
        Ingredient wheat = Ingredient.of(Items.WHEAT);
        // Nine wheat in a 3x3 grid make one hay block, a hay block gives back nine wheat, and a
        // row of three wheat makes one bread.
        host.reload(List.of(
                recipe("hay_block", new ShapedRecipe(List.of("###", "###", "###"), Map.of("#", wheat),
                        stack(Items.HAY_BLOCK, 1))),
                recipe("wheat", new ShapelessRecipe(List.of(Ingredient.of(Items.HAY_BLOCK)), stack(Items.WHEAT, 9))),
                recipe("bread", new ShapedRecipe(List.of("###"), Map.of("#", wheat), stack(Items.BREAD, 1)))),
                lootTables(missing));
    }

    /** For every block item but {@code missing} (null: none), its block's loot table, dropping that item. */
    static Map<Identifier, LootTable> lootTables(Item missing) {
        // Blocks with no entry in this map get no table from the reload, including the block of
        // missing.
        Map<Identifier, LootTable> tables = new HashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item != missing && item instanceof BlockItem block) {
                // A block loot table with one roll that drops one of the item.
                String drop = "{\"type\":\"minecraft:block\",\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":"
                        + "\"minecraft:item\",\"name\":\"" + BuiltInRegistries.ITEM.getKey(item) + "\"}]}]}";
                // Blocks without a loot table key are skipped. When several items share a block's
                // table, putIfAbsent keeps the drop of the first item in registry order.
                block.getBlock().getLootTable().ifPresent(key -> tables.putIfAbsent(key.identifier(),
                        LootTable.DIRECT_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(drop)).getOrThrow()));
            }
        }
        return tables;
    }

    private static RecipeHolder<?> recipe(String id, Recipe<?> recipe) {
        // The default namespace puts these recipes under "minecraft".
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace(id)), recipe);
    }

    private static ItemStackTemplate stack(Item item, int count) {
        // A stack with the given count and no component changes.
        return new ItemStackTemplate(BuiltInRegistries.ITEM.wrapAsHolder(item), count, DataComponentPatch.EMPTY);
    }

    LivingKingdomsState state() {
        return LivingKingdomsState.get(host.server());
    }

    /**
     * Game time, not the day clock.
     */
    long now() {
        return host.server().overworld().getGameTime();
    }

    private void found() {
        var state = state();
        UUID actor = client.player().getUUID();
        var councilScan = new BuildingScanner.Report(BuildingScanner.Role.COUNCIL, BuildingScanner.Status.VALID,
                Map.of(), Map.of(BuildingScanner.Feature.TABLE, Set.of(ARRIVAL.offset(1, 0, 0))), Set.of(ARRIVAL));
        var founded = state.foundCustom(village, actor, new VillageLifeState.VillageKey("minecraft:overworld", 0, 0),
                ARRIVAL, "Brookmere", council, Direction.NORTH, BuildingScanner.Range.BASIC, councilScan, now(), now(),
                List.of(), true);
        assertEquals(LivingKingdomsState.FoundingCode.APPLIED, founded.code());
        // The binds below need the revision the village has after founding.
        long revision = state.village(village).orElseThrow().revision();
        assertEquals(KingdomAnchorRegistry.Result.APPLIED, state.anchors().bind(actor, village, revision, inn, -1L, INN,
                Direction.NORTH, BuildingScanner.Range.BASIC, innScan, now(), now()));
        assertEquals(KingdomAnchorRegistry.Result.APPLIED, state.anchors().bind(actor, village, revision, market, -1L,
                MARKET, Direction.NORTH, BuildingScanner.Range.BASIC, marketScan, now(), now()));
        // The inn has been open for two days (the guest ledger counts observed ticks up to 48000).
        for (long tick = 0; tick <= 48_000L; tick += 100L) state.tavernGuests().observeInn(village, inn, tick, true, true);
        // The stand assignment uses the market anchor's revision after its bind.
        assertEquals(KingdomMarketPlaces.Result.APPLIED, state.marketPlaces().assign(actor, village, revision, market,
                state.anchors().anchor(market).orElseThrow().revision(), 0L, 0, STAND, COUNTER, CHEST, now()));
        // The village's kind, as the shrine's contact record binds it on the first visit.
        assertEquals(true, state.marketHomes().bind(new KingdomMarketHomes.Profile(village, actor, 0, VillageBondType.GRANARY)));
        build();
    }

    /** Places the desks and the stand's footing (again after a restart: the host keeps no blocks over one). */
    void build() {
        var level = host.overworld();
        // The desks stand where the anchors were bound, so the building service's watch keeps them.
        for (var desk : Map.of(ARRIVAL, "council_desk", INN, "inn_desk", MARKET, "market_desk").entrySet()) {
            level.setBlock(desk.getKey(), BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("village-quest",
                    desk.getValue())).defaultBlockState().setValue(KingdomAnchorBlock.FACING, Direction.NORTH), 3);
        }
        // Cobblestone gives the stand and the market desk a footing.
        level.setBlock(STAND.below(), Blocks.COBBLESTONE.defaultBlockState(), 3);
        level.setBlock(MARKET.below(), Blocks.COBBLESTONE.defaultBlockState(), 3);
    }

    /** Renews the scans (the building service's watch), then runs one tick. */
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            var anchors = state().anchors();
            // The revision is read again each tick, so each observation names the anchor's current
            // revision.
            anchors.observe(market, anchors.anchor(market).orElseThrow().revision(), marketScan, now());
            anchors.observe(inn, anchors.anchor(inn).orElseThrow().revision(), innScan, now());
            host.tick();
        }
    }

    void tickUntilTrader() {
        // The market opens at 1000 on the day clock.
        host.tick(990);
        for (int i = 0; i < 200 && trader() == null; i++) tick(1);
        assertNotNull(trader(), "no trader arrived");
    }

    /** The trader standing at the stand, or null. */
    KingdomNpcEntity trader() {
        // Takes the first kingdom NPC in the world without checking where it stands.
        return host.overworld().getAllEntities().stream().filter(KingdomNpcEntity.class::isInstance)
                .map(KingdomNpcEntity.class::cast).findFirst().orElse(null);
    }

    /** The player walks up to the stand. */
    void near() {
        // Half a block into the stand's column on x, and 2.5 blocks north of it.
        client.player().teleportTo(STAND.getX() + 0.5, STAND.getY(), STAND.getZ() - 2.5);
    }

    /** The player waits 100 blocks away. */
    void away() {
        // 100 blocks east of the market desk.
        client.player().teleportTo(MARKET.getX() + 100.5, MARKET.getY(), MARKET.getZ() + 0.5);
    }
}
