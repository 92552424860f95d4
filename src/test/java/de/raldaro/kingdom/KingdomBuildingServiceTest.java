package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.client.screen.VillageCheckScreen;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.BuildingPayloads;
import de.raldaro.network.BuildingPayloads.Kind;
import de.raldaro.network.VillageCheckPayload;
import de.raldaro.registry.ModItems;
import host.Channels;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.ChestType;

class KingdomBuildingServiceTest {
    private static final BlockPos DESK = new BlockPos(0, 65, 0);
    private static final BlockPos BESIDE = new BlockPos(17, 65, 0);
    private static final String TEXT = "screen.village-quest.building.";

    private interface Body {
        void run(Host host, Client client);
    }

    /** Runs the body on a fresh host with Alice joined, then stops the host. */
    private static void withAlice(Path world, Body body) {
        Host host = Host.start(world);
        try {
            body.run(host, host.join("Alice"));
        } finally {
            host.stop();
        }
    }

    private static Map<BuildingScanner.Check, Boolean> checks(BuildingPayloads.View view) {
        return view.rows().stream().collect(Collectors.toMap(BuildingPayloads.Row::check, BuildingPayloads.Row::passed));
    }

    /** Confirms the open desk's building, waits out the check and asserts it was saved; returns the view. */
    private static BuildingPayloads.View confirm(Host host, Client client) {
        BuildingDesk.act(client, Kind.CONFIRM);
        host.tick(45);
        BuildingPayloads.View view = BuildingDesk.view(client);
        assertEquals(TEXT + "saved", view.feedback());
        return view;
    }

    /** Oakford founded at DESK, buildings unlocked, and a hall of the role at BESIDE confirmed to it; returns the council. */
    private static BuildingPayloads.View confirmedBeside(Host host, Client client, BuildingScanner.Role role) {
        BuildingPayloads.View council = BuildingDesk.found(host, client,
                BuildingDesk.hall(host.overworld(), DESK, BuildingScanner.Role.COUNCIL), "Oakford");
        BuildingDesk.unlock(client, KingdomBuildingService.BUILDINGS_UNLOCK);
        BuildingDesk.open(host, client, BuildingDesk.hall(host.overworld(), BESIDE, role));
        confirm(host, client);
        return council;
    }

    @Test
    void eachRoleDeskOpensByRightClickAndItsHallScansValid(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            ServerLevel level = host.overworld();
            int x = 0;
            for (BuildingScanner.Role role : BuildingScanner.Role.values()) {
                BlockPos desk = BuildingDesk.hall(level, new BlockPos(x, 65, 0), role);
                BuildingPayloads.View view = BuildingDesk.open(host, client, desk);
                assertTrue(client.payloads(BuildingPayloads.View.class).stream()
                        .anyMatch(v -> v.open() && v.position().equals(desk)));
                assertEquals(role, view.role());
                assertEquals(BuildingScanner.Status.VALID, view.status(), role + " " + checks(view));
                assertTrue(checks(view).values().stream().allMatch(Boolean::booleanValue));
                x += 40;
            }
        });
    }

    @Test
    void aPlayerFoundsAVillageThroughTheDeskScreen(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            BuildingDesk.unlock(client, KingdomBuildingService.COUNCIL_UNLOCK);
            BuildingDesk.open(host, client, BuildingDesk.hall(host.overworld(), DESK, BuildingScanner.Role.COUNCIL));
            assertTrue(client.screen().contains("| Found | Ready to found. |"));
            client.clickText("Found");
            // The name dialog starts from the default name.
            client.clickText("Save");
            assertTrue(client.screen().contains("| Checking... |"));
            host.tick(45);
            assertTrue(client.screen().contains("| Registered to Rivermead |"), client.screen());
            assertTrue(client.screen().contains("| The village was founded. |"));
            assertEquals(List.of("Rivermead"), LivingKingdomsState.get(host.server())
                    .nearVillages("minecraft:overworld", DESK, 16, 8).stream()
                    .map(LivingKingdomsState.VillageView::name).toList());
        });
    }

    @Test
    void anOpenIsRefusedFromAfarOrTooSoonAndAClientWithoutTheChannelGetsTheChatFallback(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            BlockPos desk = BuildingDesk.hall(host.overworld(), DESK, BuildingScanner.Role.INN);
            BuildingDesk.standAt(client, desk.offset(0, 0, 9));
            host.tick(10);
            client.useBlock(desk, Direction.SOUTH);
            assertNull(BuildingDesk.view(client));

            BuildingDesk.standAt(client, desk.relative(Direction.SOUTH, 2));
            client.useBlock(desk, Direction.SOUTH);
            BuildingPayloads.View first = BuildingDesk.view(client);
            host.tick(5);
            client.useBlock(desk, Direction.SOUTH);
            assertEquals(first.session(), BuildingDesk.view(client).session());
            host.tick(5);
            client.useBlock(desk, Direction.SOUTH);
            assertNotEquals(first.session(), BuildingDesk.view(client).session());

            // A client without the view's channel (a plain client is turned away when it joins).
            var receiver = Channels.CLIENT_RECEIVERS.remove(BuildingPayloads.View.ID.id());
            try {
                host.tick(10);
                client.clearReceived();
                client.useBlock(desk, Direction.SOUTH);
            } finally {
                Channels.CLIENT_RECEIVERS.put(BuildingPayloads.View.ID.id(), receiver);
            }
            assertEquals(List.of("Your client can't show the Inn desk. Update the mod on your client."),
                    client.messages());
        });
    }

    @Test
    void atMost128DesksAreHeldAndADeskLapses1200TicksAfterItOpened(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            BlockPos desk = BuildingDesk.hall(host.overworld(), DESK, BuildingScanner.Role.STOREHOUSE);
            Client first = host.join("Player0");
            BuildingDesk.open(host, first, desk);
            List<Client> others = new java.util.ArrayList<>();
            for (int n = 1; n < 128; n++) {
                Client client = host.join("Player" + n);
                BuildingDesk.standAt(client, desk.relative(Direction.SOUTH, 2));
                client.useBlock(desk, Direction.SOUTH);
                others.add(client);
            }
            Client late = host.join("Late");
            BuildingDesk.standAt(late, desk.relative(Direction.SOUTH, 2));
            late.useBlock(desk, Direction.SOUTH);
            assertNull(BuildingDesk.view(late));
            // A player who holds a desk may open it again past the cap.
            host.tick(10);
            first.useBlock(desk, Direction.SOUTH);
            assertNotEquals(first.payloads(BuildingPayloads.View.class).getFirst().session(), BuildingDesk.view(first).session());

            // The desks of players who left are closed on the next tick.
            others.forEach(Client::leave);
            host.tick();
            late.useBlock(desk, Direction.SOUTH);
            assertTrue(BuildingDesk.view(late).open());

            host.tick(1201);
            int before = first.payloads(BuildingPayloads.View.class).size();
            BuildingDesk.act(first, Kind.RECHECK);
            assertEquals(before, first.payloads(BuildingPayloads.View.class).size());
        } finally {
            host.stop();
        }
    }

    @Test
    void aSeatTurnedFromTheTableAHalfBedAndADoubleChestCountAsTheGameSeesThem(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            ServerLevel level = host.overworld();
            BlockPos council = BuildingDesk.hall(level, DESK, BuildingScanner.Role.COUNCIL);
            BuildingDesk.put(level, council, 3, 5, BuildingDesk.STAIRS.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.StairBlock.FACING, Direction.EAST));
            BuildingPayloads.Row seats = row(BuildingDesk.open(host, client, council), BuildingScanner.Check.SEATS);
            assertEquals(List.of(false, 1), List.of(seats.passed(), seats.found()));

            BlockPos inn = BuildingDesk.hall(level, new BlockPos(40, 65, 0), BuildingScanner.Role.INN);
            level.setBlock(inn.offset(-3, 0, -4), Blocks.AIR.defaultBlockState(), 3);
            host.tick(10);
            assertFalse(row(BuildingDesk.open(host, client, inn), BuildingScanner.Check.BED).passed());

            BlockPos storehouse = BuildingDesk.hall(level, new BlockPos(80, 65, 0), BuildingScanner.Role.STOREHOUSE);
            BlockState chest = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST);
            BuildingDesk.put(level, storehouse, -5, 0, chest.setValue(ChestBlock.TYPE, ChestType.LEFT));
            BuildingDesk.put(level, storehouse, -5, 1, chest.setValue(ChestBlock.TYPE, ChestType.RIGHT));
            host.tick(10);
            BuildingPayloads.Row containers = row(BuildingDesk.open(host, client, storehouse),
                    BuildingScanner.Check.CONTAINERS);
            assertEquals(List.of(false, 3), List.of(containers.passed(), containers.found()));
        });
    }

    private static BuildingPayloads.Row row(BuildingPayloads.View view, BuildingScanner.Check check) {
        return view.rows().stream().filter(r -> r.check() == check).findFirst().orElseThrow();
    }

    @Test
    void aBlockChangeARecheckAndARangeSwitchEachRescanTheHall(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            ServerLevel level = host.overworld();
            BlockPos desk = BuildingDesk.hall(level, DESK, BuildingScanner.Role.COUNCIL);
            BuildingPayloads.View view = BuildingDesk.open(host, client, desk);
            assertEquals(BuildingScanner.Status.VALID, view.status());
            BuildingPayloads.Row books = view.rows().stream()
                    .filter(r -> r.check() == BuildingScanner.Check.BOOKS).findFirst().orElseThrow();
            assertEquals(List.of(desk.offset(-3, 0, 3)), books.targets());

            level.setBlock(desk.offset(-3, 0, 3), Blocks.AIR.defaultBlockState(), 3);
            host.tick(30);
            view = BuildingDesk.view(client);
            assertEquals(BuildingScanner.Status.INVALID, view.status());
            assertFalse(checks(view).get(BuildingScanner.Check.BOOKS));

            // The same watch is scanned at most once in 40 ticks.
            level.setBlock(desk.offset(-3, 0, 3), Blocks.LECTERN.defaultBlockState(), 3);
            assertEquals("", BuildingDesk.act(client, Kind.RECHECK).feedback());
            host.tick(60);
            assertEquals(BuildingScanner.Status.VALID, BuildingDesk.view(client).status());

            view = BuildingDesk.act(client, Kind.EXTEND);
            assertEquals(BuildingScanner.Range.EXTENDED, view.range());
            host.tick(120);
            assertEquals(BuildingScanner.Status.VALID, BuildingDesk.view(client).status());
            host.tick(2);
            assertEquals(BuildingScanner.Range.BASIC, BuildingDesk.act(client, Kind.EXTEND).range());
        });
    }

    @Test
    void aCouncilDeskFoundsAVillageOnlyWhenUnlockedNamedAndValid(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            ServerLevel level = host.overworld();
            BlockPos desk = BuildingDesk.hall(level, DESK, BuildingScanner.Role.COUNCIL);
            BuildingPayloads.View view = BuildingDesk.open(host, client, desk);
            assertFalse(view.canFound());
            assertEquals(TEXT + "locked", BuildingDesk.act(client, Kind.FOUND, BuildingPayloads.NONE, "Oakford", 0)
                    .feedback());

            BuildingDesk.unlock(client, KingdomBuildingService.COUNCIL_UNLOCK);
            host.tick(2);
            assertEquals(TEXT + "name_invalid", BuildingDesk.act(client, Kind.FOUND, BuildingPayloads.NONE,
                    "Oak\u0007ford", 0).feedback());
            level.setBlock(desk.offset(-3, 0, 3), Blocks.AIR.defaultBlockState(), 3);
            host.tick(30);
            assertEquals(TEXT + "checking", BuildingDesk.act(client, Kind.FOUND, BuildingPayloads.NONE, "Oakford", 0)
                    .feedback());
            host.tick(45);
            assertEquals(TEXT + "requirements", BuildingDesk.view(client).feedback());

            level.setBlock(desk.offset(-3, 0, 3), Blocks.BOOKSHELF.defaultBlockState(), 3);
            host.tick(60);
            view = BuildingDesk.view(client);
            assertTrue(view.canFound(), view.status() + " " + view.selectedVillage() + " " + checks(view) + view.feedback());
            BuildingDesk.act(client, Kind.FOUND, BuildingPayloads.NONE, "Oakford", 0);
            host.tick(45);
            view = BuildingDesk.view(client);
            assertEquals(TEXT + "founded", view.feedback());
            assertEquals("Oakford", view.name());
            assertEquals(BuildingPayloads.Binding.REGISTERED, view.binding());
            assertTrue(view.manageable());
            LivingKingdomsState state = LivingKingdomsState.get(host.server());
            assertEquals(LivingKingdomsState.Origin.CUSTOM, state.village(view.selectedVillage()).orElseThrow().origin());
        });
    }

    @Test
    void aFoundedVillageAndItsCouncilSurviveARestart(@TempDir Path world) {
        Host host = Host.start(world);
        BuildingPayloads.View founded;
        try {
            Client client = host.join("Alice");
            founded = BuildingDesk.found(host, client, BuildingDesk.hall(host.overworld(), DESK,
                    BuildingScanner.Role.COUNCIL), "Oakford");
            assertEquals(TEXT + "founded", founded.feedback());
            host = host.restart();
            // The stand-in level keeps no blocks over a restart: the hall is put back as the world had it.
            BuildingDesk.hall(host.overworld(), DESK, BuildingScanner.Role.COUNCIL);
            LivingKingdomsState state = LivingKingdomsState.get(host.server());
            assertEquals("Oakford", state.village(founded.selectedVillage()).orElseThrow().name());
            KingdomAnchorRegistry.AnchorView council = state.anchors()
                    .official(founded.selectedVillage(), BuildingScanner.Role.COUNCIL).orElseThrow();
            assertEquals(DESK, council.position());
            assertEquals(founded.official(), council.id());

            Client again = host.join("Alice");
            BuildingPayloads.View view = BuildingDesk.open(host, again, DESK);
            assertEquals(founded.selectedVillage(), view.selectedVillage());
            assertEquals(BuildingPayloads.Binding.REGISTERED, view.binding());
        } finally {
            host.stop();
        }
    }

    @Test
    void anInnBetweenTwoVillagesIsConfirmedToTheChosenOneAndACouncilIsReleasedBoundAgainAndRenamed(
            @TempDir Path world) {
        withAlice(world, (host, client) -> {
            ServerLevel level = host.overworld();
            BuildingPayloads.View west = BuildingDesk.found(host, client,
                    BuildingDesk.hall(level, DESK, BuildingScanner.Role.COUNCIL), "Westby");
            BuildingPayloads.View east = BuildingDesk.found(host, client,
                    BuildingDesk.hall(level, new BlockPos(34, 65, 0), BuildingScanner.Role.COUNCIL), "Eastby");
            assertEquals(TEXT + "founded", east.feedback());

            BuildingDesk.unlock(client, KingdomBuildingService.BUILDINGS_UNLOCK);
            BuildingPayloads.View inn = BuildingDesk.open(host, client,
                    BuildingDesk.hall(level, new BlockPos(17, 65, 0), BuildingScanner.Role.INN));
            assertEquals(java.util.Set.of("Westby", "Eastby"),
                    inn.villages().stream().map(BuildingPayloads.Choice::name).collect(Collectors.toSet()));
            assertEquals(BuildingPayloads.NONE, inn.selectedVillage());
            assertEquals(TEXT + "stale", BuildingDesk.act(client, Kind.CONFIRM).feedback());
            host.tick(2);
            assertEquals(east.selectedVillage(), BuildingDesk.act(client, Kind.SELECT, east.selectedVillage(), "", 0)
                    .selectedVillage());
            host.tick(2);
            inn = confirm(host, client);
            assertEquals(BuildingPayloads.Binding.REGISTERED, inn.binding());
            LivingKingdomsState state = LivingKingdomsState.get(host.server());
            assertEquals(new BlockPos(17, 65, 0), state.anchors()
                    .official(east.selectedVillage(), BuildingScanner.Role.INN).orElseThrow().position());

            // Back at the western council: released and bound again, then renamed.
            BuildingPayloads.View council = BuildingDesk.open(host, client, DESK);
            assertEquals(west.selectedVillage(), council.selectedVillage());
            assertEquals(TEXT + "released", BuildingDesk.act(client, Kind.RELEASE).feedback());
            assertTrue(state.anchors().knownDetached(west.selectedVillage(), BuildingScanner.Role.COUNCIL));
            assertTrue(state.anchors().near("minecraft:overworld", DESK, 4, 8).isEmpty());
            // Unbound, the desk now touches the inn's zone of the east too: the west must be chosen again.
            assertEquals(2, BuildingDesk.view(client).villages().size());
            host.tick(2);
            BuildingDesk.act(client, Kind.SELECT, west.selectedVillage(), "", 0);
            host.tick(2);
            // A released council keeps its slot: confirming binds it again without a new name.
            confirm(host, client);
            assertFalse(state.anchors().knownDetached(west.selectedVillage(), BuildingScanner.Role.COUNCIL));
            host.tick(2);
            assertEquals(TEXT + "saved", BuildingDesk.act(client, Kind.RENAME, BuildingPayloads.NONE, "Elmstead", 0)
                    .feedback());
            assertEquals("Elmstead", BuildingDesk.view(client).name());
            host.tick(2);
            BuildingDesk.act(client, Kind.CLOSE);
            host.tick(2);
            assertEquals(TEXT + "saved", BuildingDesk.view(client).feedback());
            client.send(new BuildingPayloads.Action(council.session(), BuildingDesk.view(client).revision(),
                    Kind.RENAME, BuildingPayloads.NONE, "Ashby", 0));
            assertEquals("Elmstead", state.village(west.selectedVillage()).orElseThrow().name());
        });
    }

    @Test
    void theVillageCheckShowsNearbyDesksForItsLifetimeAndWaitsBetweenUses(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            ServerLevel level = host.overworld();
            client.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VILLAGE_CHECK));
            client.clearReceived();
            client.useItem();
            host.tick(2);
            client.useItem();
            assertEquals(List.of("No building desk nearby.", "The Village Check needs a moment."), client.messages());
            assertTrue(client.payloads(VillageCheckPayload.class).isEmpty());

            BuildingPayloads.View founded = BuildingDesk.found(host, client,
                    BuildingDesk.hall(level, DESK, BuildingScanner.Role.COUNCIL), "Oakford");
            BuildingDesk.act(client, Kind.CLOSE);
            host.tick(100);
            client.clearReceived();
            client.useItem();
            VillageCheckPayload check = client.payloads(VillageCheckPayload.class).getFirst();
            assertTrue(check.initial());
            VillageCheckPayload.Marker marker = check.markers().getFirst();
            assertEquals(DESK, marker.position());
            assertEquals(BuildingScanner.Status.VALID, marker.status());
            assertEquals("Oakford", marker.village());
            assertInstanceOf(VillageCheckScreen.class, client.minecraft().gui.screen());

            // While the check lasts (600 ticks) a change is sent to the open screen; after, nothing more.
            level.setBlock(DESK.offset(-3, 0, 3), Blocks.AIR.defaultBlockState(), 3);
            host.tick(60);
            VillageCheckPayload update = client.payloads(VillageCheckPayload.class).getLast();
            assertFalse(update.initial());
            assertNotEquals(BuildingScanner.Status.VALID, update.markers().getFirst().status());
            assertInstanceOf(VillageCheckScreen.class, client.minecraft().gui.screen());
            host.tick(560);
            int sent = client.payloads(VillageCheckPayload.class).size();
            level.setBlock(DESK.offset(-3, 0, 3), Blocks.BOOKSHELF.defaultBlockState(), 3);
            host.tick(60);
            assertEquals(sent, client.payloads(VillageCheckPayload.class).size());
            assertEquals(founded.selectedVillage(), LivingKingdomsState.get(host.server()).anchors()
                    .anchor(founded.official()).orElseThrow().villageId());
        });
    }

    @Test
    void aBlockChangeInsideABoundBuildingVoidsItsEvidenceButOpeningADoorDoesNot(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            ServerLevel level = host.overworld();
            BlockPos door = DESK.offset(-6, 0, 0);
            DoorBlock oakDoor = new DoorBlock(BlockSetType.OAK);
            BuildingDesk.hall(level, DESK, BuildingScanner.Role.COUNCIL);
            level.setBlock(door, oakDoor.defaultBlockState(), 3);
            BuildingPayloads.View founded = BuildingDesk.found(host, client, DESK, "Oakford");
            KingdomAnchorRegistry anchors = LivingKingdomsState.get(host.server()).anchors();
            host.tick(5);
            assertTrue(anchors.maySpawn(founded.official(), level.getGameTime()));

            level.setBlock(door, oakDoor.defaultBlockState().setValue(DoorBlock.OPEN, true), 3);
            assertTrue(anchors.maySpawn(founded.official(), level.getGameTime()));
            level.setBlock(DESK.offset(5, 0, -5), Blocks.TORCH.defaultBlockState(), 3);
            assertFalse(anchors.maySpawn(founded.official(), level.getGameTime()));
            // Outside the watched box nothing is voided.
            host.tick(60);
            assertTrue(anchors.maySpawn(founded.official(), level.getGameTime()));
            level.setBlock(DESK.offset(20, 0, 0), Blocks.TORCH.defaultBlockState(), 3);
            assertTrue(anchors.maySpawn(founded.official(), level.getGameTime()));
        });
    }

    @Test
    void theCouncilDeskPreviewsResidentsBedsAndAJobAndTheWorksiteCheckNeedsAWorkingResident(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            ServerLevel level = host.overworld();
            BlockPos desk = BuildingDesk.hall(level, DESK, BuildingScanner.Role.COUNCIL);
            BuildingDesk.put(level, desk, 5, 5, Blocks.SMITHING_TABLE.defaultBlockState());
            for (int n = 0; n < 3; n++) {
                BlockPos bed = desk.offset(-5 + 2 * n, 0, -4);
                BuildingDesk.bed(level, bed);
                BuildingDesk.resident(level, bed.relative(Direction.SOUTH, 2), bed, n == 0
                        ? VillagerProfession.TOOLSMITH : VillagerProfession.NONE, n == 0 ? desk.offset(5, 0, 5) : null);
            }
            BuildingPayloads.View view = BuildingDesk.open(host, client, desk);
            host.tick(20);
            view = BuildingDesk.view(client);
            assertEquals(List.of(3, 3, true, true), List.of(view.adults(), view.beds(), view.job(),
                    view.foundingObserved()));

            BuildingDesk.act(client, Kind.CLOSE);
            BuildingPayloads.View founded = BuildingDesk.found(host, client, desk, "Oakford");
            assertEquals(TEXT + "founded", founded.feedback());
            host.tick(20);
            assertEquals(3, LivingKingdomsState.get(host.server()).founding().residents(founded.selectedVillage()).size());

            // The council's evidence lapses for some ticks of each 50-tick scan cycle; the check is asked
            // for while it holds.
            KingdomAnchorRegistry anchors = LivingKingdomsState.get(host.server()).anchors();
            for (int n = 0; n < 50 && !anchors.maySpawn(founded.official(), level.getGameTime() + 2); n++) host.tick();
            assertEquals(TEXT + "checking",
                    BuildingDesk.act(client, Kind.WORKSITE_CHECK, founded.selectedVillage(), "", 0).feedback());
            host.tick(2);
            assertEquals(TEXT + "worksite_verified", BuildingDesk.view(client).feedback());
            // The result came with open set, yet the screen of the same session stays the one open.
            assertEquals(founded.session(), ((de.raldaro.client.screen.BuildingScreen) client.minecraft().gui.screen())
                    .session());
            host.tick(2);
            BuildingDesk.act(client, Kind.CONFIRM);
            assertEquals(founded.session(), BuildingDesk.view(client).session());
        });
    }

    @Test
    void theFounderMakesAVillageTheStoryTargetWhileAStrangerIsRefusedMandateTargetAndName(@TempDir Path world) {
        withAlice(world, (host, alice) -> {
            ServerLevel level = host.overworld();
            BuildingPayloads.View west = BuildingDesk.found(host, alice,
                    BuildingDesk.hall(level, DESK, BuildingScanner.Role.COUNCIL), "Westby");
            BlockPos eastDesk = BuildingDesk.hall(level, new BlockPos(40, 65, 0), BuildingScanner.Role.COUNCIL);
            BuildingPayloads.View east = BuildingDesk.found(host, alice, eastDesk, "Eastby");
            PlayerQuestData data = QuestState.get(host.server()).getPlayerData(alice.player().getUUID());
            assertEquals(west.selectedVillage(), KingdomStoryProgress.target(data));
            host.tick(2);
            assertEquals(TEXT + "target_saved", BuildingDesk.act(alice, Kind.REBIND).feedback());
            assertEquals(east.selectedVillage(), KingdomStoryProgress.target(data));
            host.tick(2);
            assertEquals(TEXT + "mandate_granted", BuildingDesk.act(alice, Kind.MANDATE).feedback());

            Client bob = host.join("Bob");
            BuildingPayloads.View view = BuildingDesk.open(host, bob, eastDesk);
            assertFalse(view.manageable());
            assertEquals(TEXT + "mandate_needed", BuildingDesk.act(bob, Kind.MANDATE).feedback());
            host.tick(2);
            assertEquals(TEXT + "denied", BuildingDesk.act(bob, Kind.REBIND).feedback());
            host.tick(2);
            assertEquals(TEXT + "denied", BuildingDesk.act(bob, Kind.RENAME, BuildingPayloads.NONE, "Bobton", 0).feedback());
        });
    }

    @Test
    void aMarketDeskAssignsAndRemovesAStandAtItsStall(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            ServerLevel level = host.overworld();
            BuildingPayloads.View council = confirmedBeside(host, client, BuildingScanner.Role.MARKET);
            BlockPos market = BESIDE;

            // Stands are offered while the market's evidence is fresh.
            KingdomAnchorRegistry anchors = LivingKingdomsState.get(host.server()).anchors();
            UUID anchor = anchors.at("minecraft:overworld", market).orElseThrow().id();
            for (int n = 0; n < 50 && !anchors.maySpawn(anchor, level.getGameTime() + 2); n++) host.tick();
            host.tick(2);
            BuildingPayloads.View view = BuildingDesk.act(client, Kind.RECHECK);
            BuildingPayloads.Stand stand = view.marketLayout().candidates().getFirst();
            assertEquals(market.offset(-2, 0, 3), stand.counter());
            host.tick(2);
            assertEquals(TEXT + "denied", BuildingDesk.act(client, Kind.PLACE_ASSIGN, council.selectedVillage(), "7", 0)
                    .feedback());
            host.tick(2);
            view = BuildingDesk.act(client, Kind.PLACE_ASSIGN, council.selectedVillage(), "2", 0);
            assertEquals(TEXT + "places_saved", view.feedback());
            assertEquals(List.of(2), view.marketLayout().assigned().stream().map(BuildingPayloads.Stand::slot).toList());
            host.tick(2);
            view = BuildingDesk.act(client, Kind.PLACE_REMOVE, council.selectedVillage(), "2", 0);
            assertEquals(TEXT + "places_saved", view.feedback());
            assertTrue(view.marketLayout().assigned().isEmpty());
        });
    }

    @Test
    void councilProjectDiplomacyAndCrisisActionsAreRefusedWhenTheyCannotApply(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            BuildingPayloads.View founded = BuildingDesk.found(host, client,
                    BuildingDesk.hall(host.overworld(), DESK, BuildingScanner.Role.COUNCIL), "Oakford");
            UUID village = founded.selectedVillage();
            assertEquals(0, founded.recognition().level());
            assertTrue(founded.diplomacy().partners().isEmpty());
            host.tick(2);
            assertEquals(TEXT + "requirements", BuildingDesk.act(client, Kind.PROJECT, village, "0", 0).feedback());
            host.tick(2);
            assertEquals(TEXT + "denied", BuildingDesk.act(client, Kind.DIPLOMACY_OFFER, village, "x", 0).feedback());
            host.tick(2);
            // A number for a partner the village doesn't have, and a crisis it isn't in.
            assertEquals(TEXT + "stale", BuildingDesk.act(client, Kind.DIPLOMACY_OFFER, village, "0", 0).feedback());
            host.tick(2);
            assertEquals(TEXT + "stale", BuildingDesk.act(client, Kind.CRISIS_CHOICE, village, "0", 0).feedback());
        });
    }

    @Test
    void theInnkeeperOfAConfirmedInnLeasesItsBedAtNight(@TempDir Path world) {
        withAlice(world, (host, client) -> {
            ServerLevel level = host.overworld();
            BuildingPayloads.View council = confirmedBeside(host, client, BuildingScanner.Role.INN);
            BlockPos inn = BESIDE;

            LivingKingdomsState state = LivingKingdomsState.get(host.server());
            level.setDayTime(14000);
            KingdomPersonRegistry.View innkeeper = null;
            for (int n = 0; n < 400 && (innkeeper == null || state.people().beds().lease(innkeeper.id()).isEmpty()); n++) {
                host.tick();
                innkeeper = state.people().staff(council.selectedVillage(), KingdomPersonRegistry.Role.INNKEEPER)
                        .orElse(null);
            }
            KingdomBedRegistry.LeaseView lease = state.people().beds().lease(innkeeper.id()).orElseThrow();
            assertEquals(inn.offset(-3, 0, -3), lease.foot());
            LivingEntity body = (LivingEntity) level.getEntity(lease.body());
            for (int n = 0; n < 400 && !body.isSleeping(); n++) host.tick();
            assertTrue(body.isSleeping());
            assertTrue(level.getBlockState(lease.foot()).getValue(BedBlock.OCCUPIED));
            // The inn's own sleeper doesn't take its bed from the inn's check.
            host.tick(60);
            UUID innAnchor = state.anchors().at("minecraft:overworld", inn).orElseThrow().id();
            assertTrue(state.anchors().report(innAnchor).orElseThrow().checks().get(BuildingScanner.Check.BED));

            level.setDayTime(1000);
            host.tick(40);
            assertFalse(body.isSleeping());
            assertFalse(level.getBlockState(lease.foot()).getValue(BedBlock.OCCUPIED));
        });
    }
}
