package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.network.BuildingPayloads;
import de.raldaro.network.BuildingPayloads.Kind;
import host.Channels;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

class KingdomBuildingServiceTest {
    private static final BlockPos DESK = new BlockPos(0, 65, 0);
    private static final String TEXT = "screen.village-quest.building.";

    private static Map<BuildingScanner.Check, Boolean> checks(BuildingPayloads.View view) {
        return view.rows().stream().collect(Collectors.toMap(BuildingPayloads.Row::check, BuildingPayloads.Row::passed));
    }

    @Test
    void eachRoleDeskOpensByRightClickAndItsHallScansValid(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alice");
            ServerLevel level = host.overworld();
            int x = 0;
            for (BuildingScanner.Role role : BuildingScanner.Role.values()) {
                BlockPos desk = V2Village.hall(level, new BlockPos(x, 65, 0), role);
                BuildingPayloads.View view = V2Village.open(host, client, desk);
                assertTrue(client.payloads(BuildingPayloads.View.class).stream()
                        .anyMatch(v -> v.open() && v.position().equals(desk)));
                assertEquals(role, view.role());
                assertEquals(BuildingScanner.Status.VALID, view.status(), role + " " + checks(view));
                assertTrue(checks(view).values().stream().allMatch(Boolean::booleanValue));
                x += 40;
            }
        } finally {
            host.stop();
        }
    }

    @Test
    void anOpenIsRefusedFromAfarOrTooSoonAndAPlainClientGetsTheChatFallback(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alice");
            BlockPos desk = V2Village.hall(host.overworld(), DESK, BuildingScanner.Role.INN);
            V2Village.standAt(client, desk.offset(0, 0, 9));
            host.tick(10);
            client.useBlock(desk, Direction.SOUTH);
            assertNull(V2Village.view(client));

            V2Village.standAt(client, desk.relative(Direction.SOUTH, 2));
            client.useBlock(desk, Direction.SOUTH);
            BuildingPayloads.View first = V2Village.view(client);
            host.tick(5);
            client.useBlock(desk, Direction.SOUTH);
            assertEquals(first.session(), V2Village.view(client).session());
            host.tick(5);
            client.useBlock(desk, Direction.SOUTH);
            assertNotEquals(first.session(), V2Village.view(client).session());

            // A client without the view's channel (a plain client is turned away when it joins).
            var receiver = Channels.CLIENT_RECEIVERS.remove(BuildingPayloads.View.ID.id());
            try {
                host.tick(10);
                client.clearReceived();
                client.useBlock(desk, Direction.SOUTH);
            } finally {
                Channels.CLIENT_RECEIVERS.put(BuildingPayloads.View.ID.id(), receiver);
            }
            assertEquals(List.of("Your client can't show the Inn desk. Update Village Quest on your client."),
                    client.messages());
        } finally {
            host.stop();
        }
    }

    @Test
    void aRecheckAndARangeSwitchRescanAndABlockChangeShowsAtOnce(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alice");
            ServerLevel level = host.overworld();
            BlockPos desk = V2Village.hall(level, DESK, BuildingScanner.Role.COUNCIL);
            BuildingPayloads.View view = V2Village.open(host, client, desk);
            assertEquals(BuildingScanner.Status.VALID, view.status());
            BuildingPayloads.Row books = view.rows().stream()
                    .filter(r -> r.check() == BuildingScanner.Check.BOOKS).findFirst().orElseThrow();
            assertEquals(List.of(desk.offset(-3, 0, 3)), books.targets());

            level.setBlock(desk.offset(-3, 0, 3), Blocks.AIR.defaultBlockState(), 3);
            host.tick(30);
            view = V2Village.view(client);
            assertEquals(BuildingScanner.Status.INVALID, view.status());
            assertFalse(checks(view).get(BuildingScanner.Check.BOOKS));

            // Out of the box a recheck only finds what is there.
            level.setBlock(desk.offset(-3, 0, 3), Blocks.LECTERN.defaultBlockState(), 3);
            host.tick(30);
            assertEquals(BuildingScanner.Status.VALID, V2Village.view(client).status());

            view = V2Village.act(client, Kind.EXTEND);
            assertEquals(BuildingScanner.Range.EXTENDED, view.range());
            host.tick(120);
            assertEquals(BuildingScanner.Status.VALID, V2Village.view(client).status());
            host.tick(2);
            assertEquals(BuildingScanner.Range.BASIC, V2Village.act(client, Kind.EXTEND).range());
        } finally {
            host.stop();
        }
    }

    @Test
    void aCouncilDeskFoundsAVillageOnlyWhenUnlockedNamedAndValid(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alice");
            ServerLevel level = host.overworld();
            BlockPos desk = V2Village.hall(level, DESK, BuildingScanner.Role.COUNCIL);
            BuildingPayloads.View view = V2Village.open(host, client, desk);
            assertFalse(view.canFound());
            assertEquals(TEXT + "locked", V2Village.act(client, Kind.FOUND, BuildingPayloads.NONE, "Oakford", 0)
                    .feedback());

            V2Village.unlock(client, KingdomBuildingService.COUNCIL_UNLOCK);
            host.tick(2);
            assertEquals(TEXT + "name_invalid", V2Village.act(client, Kind.FOUND, BuildingPayloads.NONE,
                    "Oak\u0007ford", 0).feedback());
            level.setBlock(desk.offset(-3, 0, 3), Blocks.AIR.defaultBlockState(), 3);
            host.tick(30);
            assertEquals(TEXT + "checking", V2Village.act(client, Kind.FOUND, BuildingPayloads.NONE, "Oakford", 0)
                    .feedback());
            host.tick(45);
            assertEquals(TEXT + "requirements", V2Village.view(client).feedback());

            level.setBlock(desk.offset(-3, 0, 3), Blocks.BOOKSHELF.defaultBlockState(), 3);
            host.tick(30);
            view = V2Village.view(client);
            assertTrue(view.canFound(), view.status() + " " + view.selectedVillage() + " " + checks(view) + view.feedback());
            V2Village.act(client, Kind.FOUND, BuildingPayloads.NONE, "Oakford", 0);
            host.tick(45);
            view = V2Village.view(client);
            assertEquals(TEXT + "founded", view.feedback());
            assertEquals("Oakford", view.name());
            assertEquals(BuildingPayloads.Binding.REGISTERED, view.binding());
            assertTrue(view.manageable());
            LivingKingdomsState state = LivingKingdomsState.get(host.server());
            assertEquals(LivingKingdomsState.Origin.CUSTOM, state.village(view.selectedVillage()).orElseThrow().origin());
        } finally {
            host.stop();
        }
    }

    @Test
    void aFoundedVillageAndItsCouncilSurviveARestart(@TempDir Path world) {
        Host host = Host.start(world);
        BuildingPayloads.View founded;
        try {
            Client client = host.join("Alice");
            founded = V2Village.found(host, client, V2Village.hall(host.overworld(), DESK,
                    BuildingScanner.Role.COUNCIL), "Oakford");
            assertEquals(TEXT + "founded", founded.feedback());
            host = host.restart();
            // The stand-in level keeps no blocks over a restart: the hall is put back as the world had it.
            V2Village.hall(host.overworld(), DESK, BuildingScanner.Role.COUNCIL);
            LivingKingdomsState state = LivingKingdomsState.get(host.server());
            assertEquals("Oakford", state.village(founded.selectedVillage()).orElseThrow().name());
            KingdomAnchorRegistry.AnchorView council = state.anchors()
                    .official(founded.selectedVillage(), BuildingScanner.Role.COUNCIL).orElseThrow();
            assertEquals(DESK, council.position());
            assertEquals(founded.official(), council.id());

            Client again = host.join("Alice");
            BuildingPayloads.View view = V2Village.open(host, again, DESK);
            assertEquals(founded.selectedVillage(), view.selectedVillage());
            assertEquals(BuildingPayloads.Binding.REGISTERED, view.binding());
        } finally {
            host.stop();
        }
    }
}
