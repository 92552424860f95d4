package de.raldaro.quest.special;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.client.screen.FriendsQuestScreen;
import de.raldaro.economy.CurrencyService;
import de.raldaro.kingdom.TavernGuestVisit;
import de.raldaro.network.FriendsQuestPayloads;
import de.raldaro.network.Payloads;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.registry.ModItems;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The friends at the inn (Simon, Lutte, Marius): their window, its actions, their chapters and the chat command. */
class FriendsQuestServiceTest {
    @Test
    void simonsFirstChaptersAreAcceptedAndTurnedInFromHisWindow(@TempDir Path world) {
        withAlex(world, (host, alex) -> {
            // Guest 1 is Simon, as the view's who() shows; 0 is Lutte and 2 Marius in the tests
            // below.
            TavernGuestVisit visit = TavernGuestVisit.open(host, alex, 1);
            alex.useEntity(visit.guest);
            assertInstanceOf(FriendsQuestScreen.class, alex.minecraft().gui.screen());
            FriendsQuestPayloads.View view = last(alex);
            assertEquals("simon", view.who());
            // Before accepting, only "accept" is offered.
            assertEquals(List.of("accept"), view.options().stream().map(FriendsQuestPayloads.Option::action).toList());

            alex.clickText("Offer your help");
            view = last(alex);
            assertTrue(view.active());
            FriendsQuestPayloads.Option claim = view.options().getFirst();
            assertEquals("claim", claim.action());
            // The claim button is shown but disabled until the chapter is ready.
            assertFalse(claim.enabled());
            // A stale revision is ignored; a claim without the flowers is refused.
            alex.send(new FriendsQuestPayloads.Action(view.session(), view.revision() - 1, "claim"));
            assertEquals(view, last(alex));
            // A disabled claim still reaches the server with the current revision and is refused
            // with a message.
            view = act(alex, view, "claim");
            assertEquals(text("quest.village-quest.friends.not_ready"), alex.messages().getLast());

            // Eight each of three flowers; handing in takes the poppies, 0 are left afterwards.
            for (var flower : List.of(Items.DANDELION, Items.POPPY, Items.FERN)) {
                alex.player().getInventory().add(new ItemStack(flower, 8));
            }
            long balance = CurrencyService.getBalance(host.overworld(), alex.player().getUUID());
            // Talking to Simon again opens a new session for the hand-in.
            alex.useEntity(visit.guest);
            alex.clickText("Hand in");
            view = last(alex);
            assertEquals(1, progress(host, alex).stage("simon"));
            assertFalse(view.active());
            assertEquals(0, DailyQuestService.countInventoryItem(alex.player(), Items.POPPY));
            // The first chapter pays 10 coins.
            assertEquals(balance + 10, CurrencyService.getBalance(host.overworld(), alex.player().getUUID()));
            assertTrue(alex.messages().contains(text("quest.village-quest.friends.completed")));

            // Chapter 2: 20,000 blocks walked after accepting (counted once a second), there and back again.
            view = act(alex, view, "accept");
            // 10,000 east, then 9,999 back: the distance walked counts, not the displacement, so
            // 19,999; the last block makes 20,000.
            alex.walk(10_000, 0);
            host.tick(20);
            alex.walk(-9_999, 0);
            host.tick(20);
            assertEquals(19_999, progress(host, alex).number("simon.walk"));
            alex.walk(-1, 0);
            host.tick(20);
            // Walking away ended the conversation: its old window acts no more; Simon is talked to again.
            act(alex, view, "claim");
            // The claim from the old window changed nothing.
            assertEquals(1, progress(host, alex).stage("simon"));
            alex.useEntity(visit.guest);
            // A new window's claim, with 20,000 walked, completes chapter 2.
            view = act(alex, last(alex), "claim");
            assertEquals(2, progress(host, alex).stage("simon"));
            // Simon's keepsake, the Wayfarer's token, is paid into the inventory.
            boolean token = false;
            // Slots 0 to 35: hotbar and main inventory.
            for (int slot = 0; slot < 36; slot++) token |= WayfarersTokenService.isToken(alex.player().getInventory().getItem(slot));
            assertTrue(token);
        });
    }

    @Test
    void theChatCommandChecksTheGuestAgainAndTheQuestMasterListsTheQuest(@TempDir Path world) {
        withAlex(world, (host, alex) -> {
            TavernGuestVisit visit = TavernGuestVisit.open(host, alex, 1);
            // The chat dialogue is for clients without the friends window, but a plain client is turned away at join.
            assertNotNull(host.joinPlain("Cid").disconnectReason());

            // The command the chat choices run: too far from the guest, or naming no guest, nothing happens.
            String command = "/vq friends " + visit.guest.getUUID() + " accept";
            // 20 blocks from the guest: too far.
            alex.player().snapTo(visit.guest.getX() + 20, visit.guest.getY(), visit.guest.getZ(), 0, 0);
            alex.chat(command);
            alex.player().snapTo(visit.guest.getX() + 2, visit.guest.getY(), visit.guest.getZ(), 0, 0);
            // Alex's own UUID names no guest, and "simon" is not a UUID.
            alex.chat("/vq friends " + alex.player().getUUID() + " accept");
            alex.chat("/vq friends simon accept");
            assertFalse(progress(host, alex).active("simon"));
            // Two blocks away with the guest's UUID, the command accepts.
            alex.chat(command);
            assertTrue(progress(host, alex).active("simon"));
            assertEquals(text("quest.village-quest.friends.accepted", FriendsQuestService.tr("simon.1.title")),
                    alex.messages().getLast());
            // The running friends' quest is the quest master's special entry.
            QuestMasterUiService.open(host.overworld(), alex.player());
            host.flush();
            var special = alex.payloads(Payloads.QuestMasterPayload.class).getLast().entries().stream()
                    .filter(e -> e.category().equals("special")).toList();
            assertEquals(List.of("special:friends"), special.stream().map(Payloads.QuestMasterEntryData::id).toList());
            assertTrue(special.getFirst().progress().contains(FriendsQuestService.tr("simon.1.objective")));
        });
    }

    @Test
    void mariusCountsNightKillsInTheVillageAndIronRepairsOfGolems(@TempDir Path world) {
        withAlex(world, (host, alex) -> {
            // Marius comes just before nightfall.
            TavernGuestVisit visit = TavernGuestVisit.open(host, alex, 2, 12_900);
            alex.useEntity(visit.guest);
            FriendsQuestPayloads.View view = act(alex, last(alex), "accept");
            ServerLevel level = host.overworld();
            // 12,900 + 200 ticks passes nightfall at 13,000, so the kills below happen at night.
            host.tick(200);
            // Monsters slain by the player inside the village at night count; one outside it doesn't.
            alex.attack(monster(level, 500, 500), 100);
            // (20, 2) lies in the village; (500, 500) above does not.
            for (int i = 0; i < 15; i++) {
                alex.attack(monster(level, 20, 2), 100);
            }
            var p = progress(host, alex);
            // Each counted kill is stored as its own value: 15 values.
            assertEquals(15, p.values("marius.nightKills").size());
            view = act(alex, view, "claim");
            assertEquals(1, p.stage("marius"));

            view = act(alex, view, "accept");
            // Two iron ingots heal a hurt golem by 50 through its own interaction.
            IronGolem golem = new IronGolem(EntityTypes.IRON_GOLEM, level);
            golem.snapTo(alex.player().getX() + 1, alex.player().getY(), alex.player().getZ(), 0, 0);
            level.addFreshEntity(golem);
            // Health 40 of 100: two ingots at 25 each heal the full 50 without reaching the cap.
            golem.setHealth(40);
            alex.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 2));
            alex.useEntity(golem);
            alex.useEntity(golem);
            // The 50 health healed is recorded as 5000, a hundred per point.
            assertEquals(5000, p.number("marius.healed"));
            act(alex, view, "claim");
            assertEquals(2, p.stage("marius"));
        });
    }

    @Test
    void simonCountsVillagersOfThreeVillagesAndAFurtherOneOnlyForANewBiome(@TempDir Path world) {
        withAlex(world, (host, alex) -> {
            TavernGuestVisit visit = TavernGuestVisit.open(host, alex, 1);
            ServerLevel level = host.overworld();
            var p = progress(host, alex);
            // Simon's first two chapters are done (played above).
            p.number("simon.stage", 2);
            alex.useEntity(visit.guest);
            act(alex, last(alex), "accept");
            // Villagers of four villages (a bell each) on the plains: the fourth brings no new biome.
            for (int x = 300; x <= 1200; x += 300) {
                alex.useEntity(villageVillager(host, alex, x));
            }
            assertEquals(3, p.values("simon.villages").size());
            assertEquals(List.of("minecraft:plains"), p.values("simon.biomes"));
            // The fifth village, at x = 1500, lies in desert and so counts for the new biome.
            level.fillBiome(new BlockPos(1480, 0, -20), new BlockPos(1520, 128, 20),
                    Identifier.withDefaultNamespace("desert"));
            alex.useEntity(villageVillager(host, alex, 1500));
            assertEquals(List.of("minecraft:plains", "minecraft:desert"), p.values("simon.biomes"));

            alex.player().snapTo(visit.guest.getX() + 1, visit.guest.getY(), visit.guest.getZ(), 0, 0);
            alex.useEntity(visit.guest);
            act(alex, last(alex), "claim");
            assertEquals(3, p.stage("simon"));
            // The chapter's reward: three weather tonics.
            assertEquals(3, DailyQuestService.countInventoryItem(alex.player(), ModItems.WEATHER_TONIC));
        });
    }

    @Test
    void lutteCountsThreeLandBiomesThenSurveysThreeCoastsWhereTheSignalsAreBuilt(@TempDir Path world) {
        Host host = Host.start(world);
        // The blocks are taken from their items, so the placed blocks are the ones the tags are
        // bound to.
        Block log = ((BlockItem) Items.OAK_LOG).getBlock();
        Block wall = ((BlockItem) Items.COBBLESTONE_WALL).getBlock();
        // Host data: the block tags Lutte's signals are judged by.
        BuiltInRegistries.BLOCK.bindTag(BlockTags.LOGS, List.of(log));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.WALLS, List.of(wall));
        // Host data: the enchantments of the reward book and of the masterpieces shown for chapter 3.
        Registry<Enchantment> enchantments = host.server().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        for (String name : List.of("unbreaking", "efficiency", "sharpness")) {
            // Only missing names are registered; an existing one is left as it is.
            if (!enchantments.containsKey(Identifier.withDefaultNamespace(name))) {
                Registry.register(enchantments, Identifier.withDefaultNamespace(name), new Enchantment());
            }
        }
        try {
            Client alex = host.join("Alex");
            TavernGuestVisit visit = TavernGuestVisit.open(host, alex, 0);
            ServerLevel level = host.overworld();
            var p = progress(host, alex);
            alex.useEntity(visit.guest);
            act(alex, last(alex), "accept");
            host.tick(20);
            // Chapter 1: the biome under the player's feet, once a second; the sea does not count.
            level.fillBiome(new BlockPos(0, -128, 5000), new BlockPos(3, 320, 5003), OCEAN);
            level.registryAccess().lookupOrThrow(Registries.BIOME).bindTag(BiomeTags.IS_OCEAN,
                    List.of(level.registryAccess().lookupOrThrow(Registries.BIOME).getValue(OCEAN)));
            level.fillBiome(new BlockPos(0, -128, 5100), new BlockPos(3, 320, 5103), Identifier.withDefaultNamespace("forest"));
            level.fillBiome(new BlockPos(0, -128, 5200), new BlockPos(3, 320, 5203), Identifier.withDefaultNamespace("desert"));
            // Spots at z = 5001.5, 5101.5 and 5201.5, inside the filled columns x 0 to 3; plains,
            // where the chapter began, came first.
            for (int z = 5000; z <= 5200; z += 100) {
                alex.player().snapTo(1.5, 64, z + 1.5, 0, 0);
                // One second per spot, matching the once-a-second check.
                host.tick(20);
            }
            assertEquals(List.of("minecraft:plains", "minecraft:forest", "minecraft:desert"), p.values("lutte.biomes"));
            alex.player().snapTo(visit.guest.getX() + 1, visit.guest.getY(), visit.guest.getZ(), 0, 0);
            alex.useEntity(visit.guest);
            FriendsQuestPayloads.View view = act(alex, last(alex), "claim");
            assertEquals(1, p.stage("lutte"));

            // Chapter 2: three shores (land with the sea 64 blocks east) on the survey's rings 1, 5 and 9 east of
            // where the chapter is accepted; elsewhere there is no land at sea level.
            BlockPos origin = alex.player().blockPosition();
            List<BlockPos> shores = new java.util.ArrayList<>();
            for (int ring : new int[] {1, 5, 9}) {
                BlockPos ground = new BlockPos(origin.getX() + ring * 128, 63, origin.getZ());
                // One stone block at y = 63 is the land.
                level.setBlock(ground, Blocks.COBBLESTONE.defaultBlockState(), 3);
                level.fillBiome(ground.offset(64, 0, 0), ground.offset(64, 0, 0), OCEAN);
                shores.add(ground);
            }
            // Accepting records the origin and hands out three lanterns.
            act(alex, view, "accept");
            assertEquals(origin, LutteCoastalQuest.pos(p, "lutte.origin"));
            assertEquals(3, DailyQuestService.countInventoryItem(alex.player(), Items.LANTERN));
            // While the survey runs, the chart says so in plain words.
            ItemStack drawn = alex.player().getInventory().getItem(slotOf(alex, Items.FILLED_MAP));
            assertEquals("Lutte is still looking for the next shore.",
                    drawn.get(DataComponents.LORE).lines().getFirst().getString());
            // 40 seconds for the survey to find all three shores.
            host.tick(40 * 20);
            assertEquals(3, p.number("lutte.targets"));
            // The chart was redrawn for the first target.
            ItemStack chart = alex.player().getInventory().getItem(slotOf(alex, Items.FILLED_MAP));
            // Target 0 is the first shore; -1 would mean no target stored.
            assertEquals(0, chart.get(DataComponents.CUSTOM_DATA).copyTag().getIntOr("target", -1));

            // Each signal: a log on firm ground, two walls and a standing lantern, built in order.
            for (BlockPos ground : shores) {
                // The player stands two blocks east of the ground, on its z.
                alex.player().snapTo(ground.getX() + 2.5, 64, ground.getZ() + 0.5, 0, 0);
                for (Item item : List.of(Items.OAK_LOG, Items.COBBLESTONE_WALL, Items.COBBLESTONE_WALL, Items.LANTERN)) {
                    alex.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
                    alex.useBlock(ground, Direction.UP);
                    // Each piece goes on top of the last; reassigning the loop variable leaves the
                    // shores list as it was.
                    ground = ground.above();
                }
            }
            assertEquals(3, p.number("lutte.signals"));
            assertTrue(alex.messages().contains(text("quest.village-quest.friends.lutte.signals", 3)));
            alex.player().snapTo(visit.guest.getX() + 1, visit.guest.getY(), visit.guest.getZ(), 0, 0);
            alex.useEntity(visit.guest);
            act(alex, last(alex), "claim");
            assertEquals(2, p.stage("lutte"));
        } finally {
            // The block tags live in the static built-in registry; unbinding keeps them from
            // reaching later tests. The ocean tag is unbound with them.
            BuiltInRegistries.BLOCK.bindTag(BlockTags.LOGS, List.of());
            BuiltInRegistries.BLOCK.bindTag(BlockTags.WALLS, List.of());
            host.overworld().registryAccess().lookupOrThrow(Registries.BIOME).bindTag(BiomeTags.IS_OCEAN, List.of());
            host.stop();
        }
    }

    @Test
    void mariusCountsThreeRaidersOfTheRaidHeCalledAndItsVictory(@TempDir Path world) {
        withAlex(world, (host, alex) -> {
            // 11,000 is two thousand ticks before nightfall.
            TavernGuestVisit visit = TavernGuestVisit.open(host, alex, 2, 11_000);
            ServerLevel level = host.overworld();
            var p = progress(host, alex);
            Raid raid = raidAtNightfall(host, alex, visit);
            // A raid at the village sends the inn's guest away: the victory is told on Marius's next visit.
            assertFalse(visit.guest.isAlive());
            // A raider of no raid doesn't count; the raid's three do, and the raid is won once they are gone.
            alex.attack(raider(level, alex, null), 100);
            for (int i = 0; i < 3; i++) {
                alex.attack(raider(level, alex, raid), 100);
            }
            assertEquals(3, p.values("marius.raiders").size());
            // The raid's end is told on the tick it is won (MariusRaidMixin), not by the quest's once-a-second check.
            for (int i = 0; i < 60 && !raid.isVictory(); i++) {
                host.tick();
            }
            assertTrue(raid.isVictory());
            assertEquals(1, p.number("marius.victory"));
            assertTrue(FriendsQuestService.ready(level, alex.player(), "marius"));
        });
    }

    @Test
    void aRaidWonWithFewerThanThreeRaidersSlainByThePlayerIsToBeFoughtAgain(@TempDir Path world) {
        withAlex(world, (host, alex) -> {
            TavernGuestVisit visit = TavernGuestVisit.open(host, alex, 2, 11_000);
            ServerLevel level = host.overworld();
            var p = progress(host, alex);
            Raid raid = raidAtNightfall(host, alex, visit);
            alex.attack(raider(level, alex, raid), 100);
            alex.attack(raider(level, alex, raid), 100);
            // The third falls to an iron golem.
            raider(level, alex, raid).hurtServer(level, new DamageSource(new IronGolem(EntityTypes.IRON_GOLEM, level), null), 100);
            // 80 ticks for the raid to register its victory.
            host.tick(80);
            assertTrue(raid.isVictory());
            // The quest rewinds: no victory, raid phase 0 and the raider list cleared, with a
            // retry message.
            assertEquals(0, p.number("marius.victory"));
            assertEquals(0, p.number("marius.raidPhase"));
            assertEquals(List.of(), p.values("marius.raiders"));
            assertEquals(text("quest.village-quest.friends.marius.retry"), alex.messages().getLast());
        });
    }

    @Test
    void onPeacefulMariusTakesDeliveriesAndCallsNoRaidAndHisSealAnswersOnlyWhenCharged(@TempDir Path world) {
        withAlex(world, (host, alex) -> {
            TavernGuestVisit visit = TavernGuestVisit.open(host, alex, 2);
            // true forces the change to peaceful.
            host.server().setDifficulty(Difficulty.PEACEFUL, true);
            var p = progress(host, alex);
            alex.useEntity(visit.guest);
            FriendsQuestPayloads.View view = act(alex, last(alex), "accept");
            assertTrue(view.objectives().stream().map(Component::getString).toList()
                    .contains(text("quest.village-quest.friends.marius.peaceful.objective.0")));
            act(alex, view, "claim");
            assertEquals(text("quest.village-quest.friends.not_ready"), alex.messages().getLast());
            // One delivery per chapter: torches, iron, then bread with a shield.
            List<List<ItemStack>> deliveries = List.of(List.of(new ItemStack(Items.TORCH, 16)),
                    List.of(new ItemStack(Items.IRON_INGOT, 8)),
                    List.of(new ItemStack(Items.BREAD, 16), new ItemStack(Items.SHIELD)));
            for (List<ItemStack> goods : deliveries) {
                // The first chapter was accepted above; each later chapter must be accepted first.
                if (p.stage("marius") > 0) act(alex, last(alex), "accept");
                if (p.stage("marius") == 2) {
                    // No raid to call: the objective is repeated instead.
                    act(alex, last(alex), "ready");
                    assertEquals(0, p.number("marius.raidPhase"));
                }
                // Copies, since adding to the inventory takes from the given stack.
                goods.forEach(stack -> alex.player().getInventory().add(stack.copy()));
                act(alex, last(alex), "claim");
            }
            assertEquals(3, p.stage("marius"));
            // The hand-in took all the bread.
            assertEquals(0, DailyQuestService.countInventoryItem(alex.player(), Items.BREAD));

            // The Village Watch Seal: night vision and glowing monsters, then it rests for ten minutes.
            alex.player().setItemInHand(InteractionHand.MAIN_HAND,
                    alex.player().getInventory().getItem(slotOf(alex, ModItems.VILLAGE_WATCH_SEAL)).copy());
            assertEquals(InteractionResult.SUCCESS, alex.useItem());
            assertEquals(text("quest.village-quest.friends.marius.seal.used"), alex.messages().getLast());
            // Used again at once, it is refused and names the full ten minutes left.
            assertEquals(InteractionResult.FAIL, alex.useItem());
            assertEquals(text("quest.village-quest.friends.marius.seal.recharging", "10:00"), alex.messages().getLast());
        });
    }

    /**
     * The test body that withAlex runs.
     */
    private interface Body {
        void run(Host host, Client alex);
    }

    /** Runs the body on a fresh host with Alex joined, then stops the host. */
    private static void withAlex(Path world, Body body) {
        Host host = Host.start(world);
        try {
            body.run(host, host.join("Alex"));
        } finally {
            host.stop();
        }
    }

    private static final Identifier OCEAN = Identifier.withDefaultNamespace("ocean");

    /** A villager by the bell of a village at (x, 0); the player stands beside it. */
    private static Villager villageVillager(Host host, Client client, int x) {
        // The bell at (x, 64, 0) marks the village.
        host.overworld().setBlock(new BlockPos(x, 64, 0), Blocks.BELL.defaultBlockState(), 3);
        Villager villager = new Villager(EntityTypes.VILLAGER, host.overworld());
        villager.snapTo(x + 2.5, 64, 0.5, 0, 0);
        host.overworld().addFreshEntity(villager);
        // The player stands two blocks south of the villager to use it.
        client.player().snapTo(x + 2.5, 64, 2.5, 0, 0);
        return villager;
    }

    /** Marius's last chapter (the first two done, as played above) accepted and his raid called at nightfall (13000). */
    private static Raid raidAtNightfall(Host host, Client client, TavernGuestVisit visit) {
        progress(host, client).number("marius.stage", 2);
        client.useEntity(visit.guest);
        // Accept, then "ready" calls the raid.
        act(client, act(client, last(client), "accept"), "ready");
        // Ticks up to 13,020, just past nightfall: from 11,000 that is 2,020 ticks.
        host.tick((int) (13_020 - host.overworld().getOverworldClockTime()));
        assertEquals(text("quest.village-quest.friends.marius.started"), client.messages().getLast());
        // The raid is looked up at the player's position.
        return host.overworld().getRaidAt(client.player().blockPosition());
    }

    /** A raider beside the player, joined to the raid (none for null). */
    private static Raider raider(ServerLevel level, Client client, Raid raid) {
        // Raider is abstract; an anonymous subclass gives a pillager.
        Raider raider = new Raider(EntityTypes.PILLAGER, level) {};
        raider.snapTo(client.player().getX() + 2, client.player().getY(), client.player().getZ(), 0, 0);
        level.addFreshEntity(raider);
        raider.setCurrentRaid(raid);
        return raider;
    }

    private static int slotOf(Client client, Item item) {
        for (int slot = 0; slot < 36; slot++) {
            if (client.player().getInventory().getItem(slot).is(item)) return slot;
        }
        // -1 when the item is in none of the 36 slots.
        return -1;
    }

    private static Monster monster(ServerLevel level, double x, double z) {
        Monster monster = new Monster(EntityTypes.ZOMBIE, level) {};
        monster.snapTo(x, 64, z, 0, 0);
        level.addFreshEntity(monster);
        return monster;
    }

    /** The window's button: the action with the view's session and revision; the next view comes back. */
    private static FriendsQuestPayloads.View act(Client client, FriendsQuestPayloads.View view, String action) {
        // The view's session and revision go with the action; a stale revision is ignored.
        client.send(new FriendsQuestPayloads.Action(view.session(), view.revision(), action));
        return last(client);
    }

    private static FriendsQuestProgress progress(Host host, Client client) {
        return FriendsQuestService.progress(host.overworld(), client.player().getUUID());
    }

    private static FriendsQuestPayloads.View last(Client client) {
        return client.payloads(FriendsQuestPayloads.View.class).getLast();
    }

    private static String text(String key, Object... arguments) {
        return Component.translatable(key, arguments).getString();
    }
}
