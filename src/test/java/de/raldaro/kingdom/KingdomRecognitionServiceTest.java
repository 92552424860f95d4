/*
 * Drives a village from recognition level zero to five through the council desk's project action.
 * A hand-built market scan is bound as an anchor west of the council and renewed on every tick by
 * the local tick helper. assign places the market's stands in their slots. project closes any open
 * desk, opens the council desk as the client, reads its recognition page and sends a PROJECT
 * action, then returns the missing evidence and the shortened feedback key. The single test
 * alternates project calls that name the missing evidence with state changes that supply it.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.content.block.KingdomAnchorBlock;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.BuildingPayloads;
import de.raldaro.shrine.VillageBondType;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

class KingdomRecognitionServiceTest {
    /**
     * Desk feedback keys start with this prefix; project strips it, so assertions compare short
     * keys such as "requirements".
     */
    private static final String TEXT = "screen.village-quest.building.";
    private static final BlockPos MARKET = new BlockPos(-40, 64, 0);

    /** The market's scan, as MarketTown's: five stands in a row south of the desk, each with a counter and a chest. */
    private static BuildingScanner.Report marketScan() {
        // The set is mutable so each stand can be added; the desk block itself also counts as
        // walkable.
        Set<BlockPos> walkable = new HashSet<>(Set.of(MARKET));
        Set<BlockPos> counters = new HashSet<>();
        Set<BlockPos> chests = new HashSet<>();
        // Slot 0 puts its stand at (-48, 64, 2) and slot 4 at (-32, 64, 2), four blocks apart. The
        // counter lies one block south of its stand at z 3, and the chest two blocks south at z 4.
        for (int slot = 0; slot < 5; slot++) {
            walkable.add(stand(slot));
            counters.add(stand(slot).offset(0, 0, 1));
            chests.add(stand(slot).offset(0, 0, 2));
        }
        // The same counter positions serve as both COUNTER and STALL features, and the checks map
        // is empty while the status reads VALID.
        return new BuildingScanner.Report(BuildingScanner.Role.MARKET, BuildingScanner.Status.VALID, Map.of(),
                Map.of(BuildingScanner.Feature.COUNTER, counters, BuildingScanner.Feature.STALL, counters,
                        BuildingScanner.Feature.CONTAINER, chests), walkable);
    }

    private static BlockPos stand(int slot) {
        return MARKET.offset(4 * slot - 8, 0, 2);
    }

    /** Renews the market's scan (the building service's watch sees only bare ground), then ticks. */
    private static void tick(Host host, UUID market, int ticks) {
        KingdomAnchorRegistry anchors = LivingKingdomsState.get(host.server()).anchors();
        for (int i = 0; i < ticks; i++) {
            // The anchor's current revision is read on each pass, so the observation matches the
            // anchor as it stands, stamped with the game time of that tick.
            anchors.observe(market, anchors.anchor(market).orElseThrow().revision(), marketScan(),
                    host.overworld().getGameTime());
            host.tick();
        }
    }

    /** The market's stand in the slot, as the market desk assigns it. */
    private static void assign(Host host, UUID actor, UUID village, UUID market, int slot) {
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        // The assignment must carry the current village, anchor and market-place revisions, read
        // fresh here, plus stand, counter and chest positions that match marketScan.
        assertEquals(KingdomMarketPlaces.Result.APPLIED, state.marketPlaces().assign(actor, village,
                state.village(village).orElseThrow().revision(), market, state.anchors().anchor(market).orElseThrow()
                        .revision(), state.marketPlaces().revision(market), slot, stand(slot), stand(slot).offset(0, 0, 1),
                stand(slot).offset(0, 0, 2), host.overworld().getGameTime()));
    }

    /**
     * The player opens the council desk and confirms the next project; returns the desk's view before (its
     * recognition page) and its feedback after.
     */
    private static Map.Entry<BuildingPayloads.Recognition, String> project(Host host, Client client,
            KingdomPeopleVillage village, UUID market) {
        // The desk opens again at most every ten ticks.
        if (BuildingDesk.view(client) != null) BuildingDesk.act(client, BuildingPayloads.Kind.CLOSE);
        // Waiting through the local tick helper keeps the market's evidence renewed while the desk
        // cooldown runs out.
        tick(host, market, 10);
        village.awaitFreshEvidence(host, BuildingScanner.Role.COUNCIL);
        // The player stands three blocks south of the south-facing council desk, with yaw 180 so
        // they look north at it.
        client.player().snapTo(0.5, 64, 3.5, 180, 0);
        client.useBlock(KingdomPeopleVillage.COUNCIL, Direction.SOUTH);
        // One tick lets the desk's view payload reach the client.
        tick(host, market, 1);
        KingdomAnchorRegistry anchors = LivingKingdomsState.get(host.server()).anchors();
        // The scan is renewed once more, so the market's evidence is stamped with the current game
        // time when the page is read.
        anchors.observe(market, anchors.anchor(market).orElseThrow().revision(), marketScan(),
                host.overworld().getGameTime());
        BuildingPayloads.Recognition page = BuildingDesk.view(client).recognition();
        // The action sends the page's revision as a string and its level, both taken from the page
        // read just above.
        String feedback = BuildingDesk.act(client, BuildingPayloads.Kind.PROJECT, village.id,
                Long.toString(page.revision()), page.level()).feedback();
        // substring assumes that every feedback key starts with TEXT.
        return Map.entry(page, feedback.substring(TEXT.length()));
    }

    /** Another generated village the manager once visited (her contact {@code slot}) and speaks for, with a council. */
    private static UUID partner(Host host, UUID manager, int slot, BlockPos council) {
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        // Registers a generated village, Eastbrook, at 700/700.
        var partner = state.registerGenerated(new de.raldaro.village.VillageLifeState.VillageKey("minecraft:overworld",
                700, 700), new BlockPos(700, 64, 700), "Eastbrook").orElseThrow();
        PlayerQuestData data = QuestState.get(host.server()).getPlayerData(manager);
        // The slot-indexed keys follow the layout visitedFarwell writes for slot 0, and
        // village_count becomes slot + 1, so the slot is the last contact.
        data.setTradeRouteInt("village_count", slot + 1);
        data.setTradeRouteString("village." + slot + ".canonical_id", partner.id().toString());
        data.setTradeRouteString("village." + slot + ".dimension", "minecraft:overworld");
        data.setTradeRouteInt("village." + slot + ".x", 700);
        data.setTradeRouteInt("village." + slot + ".z", 700);
        data.setTradeRouteInt("village." + slot + ".type", 1);
        // The manager is made mediator, so she may confirm the council and deal on the partner's
        // behalf.
        assertTrue(state.recognizeMediator(partner.id(), manager, true));
        KingdomPeopleVillage.confirmCouncil(host, manager, partner.id(), council);
        return partner.id();
    }

    @Test
    void theCouncilRaisesTheVillageToLevelFiveProjectByProjectAndRefusesWhileEvidenceIsMissing(
            @TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            UUID actor = alice.player().getUUID();
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            LivingKingdomsState state = LivingKingdomsState.get(host.server());
            PlayerQuestData data = QuestState.get(host.server()).getPlayerData(actor);
            long now = host.overworld().getGameTime();

            // A market west of the council, bound as MarketTown binds its own, with its first stand; the inn
            // has been open for two days and the village's kind is known.
            UUID market = UUID.randomUUID();
            // Cobblestone under the desk and under each stand gives every walkable position solid
            // ground.
            for (BlockPos pos : List.of(MARKET, stand(0), stand(1), stand(2), stand(3), stand(4))) {
                host.overworld().setBlock(pos.below(), Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
            host.overworld().setBlock(MARKET, BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(
                    "village-quest", "market_desk")).defaultBlockState().setValue(KingdomAnchorBlock.FACING,
                    Direction.NORTH), 3);
            // Binds the market with the hand-built scan instead of a real scan, so the market
            // buildings need not be placed in full.
            assertEquals(KingdomAnchorRegistry.Result.APPLIED, state.anchors().bind(actor, village.id,
                    state.village(village.id).orElseThrow().revision(), market, -1L, MARKET, Direction.NORTH,
                    BuildingScanner.Range.BASIC, marketScan(), now, now));
            assign(host, actor, village.id, market, 0);
            UUID inn = village.anchor(host, BuildingScanner.Role.INN).id();
            // One observation every 100 ticks from 0 through 48000 adds up to 481 records spanning
            // two 24000-tick days.
            for (long tick = 0; tick <= 48_000L; tick += 100L) state.tavernGuests().observeInn(village.id, inn, tick, true, true);
            assertTrue(state.marketHomes().bind(new KingdomMarketHomes.Profile(village.id, actor, 0,
                    VillageBondType.GRANARY)));

            // She meets the three staff; her market trade and store delivery are on record.
            for (KingdomPersonRegistry.Role role : List.of(KingdomPersonRegistry.Role.LEADER,
                    KingdomPersonRegistry.Role.INNKEEPER, KingdomPersonRegistry.Role.STOREKEEPER)) {
                // The replies are not checked; only the talk itself is needed.
                KingdomPeopleVillage.talk(alice, village.body(host, role));
            }
            KingdomStoryProgress.recordProject(data, village.id, KingdomStoryProgress.Deed.MARKET_TRADE, "trade", true);
            KingdomStoryProgress.recordProject(data, village.id, KingdomStoryProgress.Deed.STORE_DELIVERY, "store", true);

            // Level 1 needs three founding residents.
            var step = project(host, alice, village, market);
            // Without residents the page lists "population" as missing, and the action answers
            // "requirements" without saving.
            assertEquals(Map.entry(List.of("population"), "requirements"), Map.entry(step.getKey().missing(),
                    step.getValue()));
            // Only the first resident gets a second position; the other two pass null.
            List<VillageFoundingRegistry.Resident> residents = List.of(
                    new VillageFoundingRegistry.Resident(UUID.randomUUID(), new BlockPos(-6, 64, -6), new BlockPos(-6, 64, 6)),
                    new VillageFoundingRegistry.Resident(UUID.randomUUID(), new BlockPos(-4, 64, -6), null),
                    new VillageFoundingRegistry.Resident(UUID.randomUUID(), new BlockPos(-2, 64, -6), null));
            assertEquals(VillageFoundingRegistry.Result.APPLIED, state.founding().claim(actor, village.id,
                    state.village(village.id).orElseThrow().revision(), residents, true, true));
            assertEquals("recognition_saved", project(host, alice, village, market).getValue());
            assertEquals(1, state.recognition().level(village.id));
            assertEquals("Testford has earned recognition level 1: Settlement.", alice.messages().getLast());

            // Level 2: a second stand and an open market visit with its trader at a stand.
            step = project(host, alice, village, market);
            assertEquals(Map.entry(List.of("active_visit", "two_stands"), "requirements"),
                    Map.entry(step.getKey().missing(), step.getValue()));
            assign(host, actor, village.id, market, 1);
            // The loop is capped at 2000 ticks, so a visit that never becomes active fails at the
            // next assertion rather than hanging.
            for (int i = 0; i < 2_000 && !KingdomRecognitionService.facts(state, data, village.id,
                    host.overworld().getGameTime()).contains(KingdomRecognition.Evidence.ACTIVE_VISIT); i++) {
                tick(host, market, 1);
            }
            assertEquals("recognition_saved", project(host, alice, village, market).getValue());
            assertEquals(2, state.recognition().level(village.id));

            // Level 3: a third stand, a signed deal on an active caravan route, and a friendship met at the council.
            step = project(host, alice, village, market);
            assertEquals(Map.entry(List.of("meeting", "route_agreement", "three_stands"), "requirements"),
                    Map.entry(step.getKey().missing(), step.getValue()));
            var farwell = KingdomPeopleVillage.farwell(host, actor);
            // Farwell's council at x 64 gives the partner the council that the meeting needs.
            KingdomPeopleVillage.confirmCouncil(host, actor, farwell.id(), new BlockPos(64, 64, 0));
            UUID route = village.routeTo(host, data, farwell.id());
            // The SUPPLY deal is the signed deal on the route. The FRIENDSHIP deal is only
            // prepared, so it still needs the meeting at the council.
            village.agree(host, actor, farwell.id(), KingdomDiplomacy.Type.SUPPLY);
            village.agree(host, actor, farwell.id(), KingdomDiplomacy.Type.FRIENDSHIP);
            assign(host, actor, village.id, market, 2);
            tick(host, market, 100);
            // meet returns the full feedback key, so this compares against the prefixed text.
            assertEquals("screen.village-quest.building.diplomacy_saved", village.meet(host, alice, farwell.id()));
            assertEquals("recognition_saved", project(host, alice, village, market).getValue());
            assertEquals(3, state.recognition().level(village.id));

            // Level 4: a fourth stand and aid sent to Farwell with a delivery.
            step = project(host, alice, village, market);
            assertEquals(Map.entry(List.of("aid", "four_stands"), "requirements"),
                    Map.entry(step.getKey().missing(), step.getValue()));
            assign(host, actor, village.id, market, 3);
            // The delivery on the route is recorded before the aid, and both calls must report
            // success.
            assertTrue(state.relations().delivered(village.id, farwell.id(), actor, route, 1));
            assertTrue(state.relations().aid(village.id, farwell.id(), actor, 1));
            assertEquals("recognition_saved", project(host, alice, village, market).getValue());
            assertEquals(4, state.recognition().level(village.id));

            // Level 5: a fifth stand, a second partner, and a working resident seen from the council just now.
            step = project(host, alice, village, market);
            assertEquals(Map.entry(List.of("five_stands", "two_pairs", "worksite"), "requirements"),
                    Map.entry(step.getKey().missing(), step.getValue()));
            assign(host, actor, village.id, market, 4);
            // The second partner takes contact slot 1, with its council at x 96, and only a SUPPLY
            // deal is signed with it.
            village.agree(host, actor, partner(host, actor, 1, new BlockPos(96, 64, 0)), KingdomDiplomacy.Type.SUPPLY);
            village.awaitFreshEvidence(host, BuildingScanner.Role.COUNCIL);
            var council = village.anchor(host, BuildingScanner.Role.COUNCIL);
            // The worksite is observed against the council anchor's current id and revision, right
            // after its evidence was made fresh.
            assertTrue(state.worksites().observe(village.id, state.village(village.id).orElseThrow().revision(),
                    council.id(), council.revision(), host.overworld().getGameTime(),
                    new NativeFoundingObserver.Evidence(3, residents, true, 0)));
            assertEquals("recognition_saved", project(host, alice, village, market).getValue());
            assertEquals(5, state.recognition().level(village.id));
            // There is no sixth level.
            step = project(host, alice, village, market);
            // At level five nothing is listed as missing, yet the action still answers
            // "requirements" and the level stays at five.
            assertEquals(Map.entry(List.<String>of(), "requirements"), Map.entry(step.getKey().missing(),
                    step.getValue()));
            assertEquals(5, state.recognition().level(village.id));
        } finally {
            host.stop();
        }
    }
}
