package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.shrine.VillageBondType;
import de.raldaro.village.VillageLifeState;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;

/**
 * A founded village of three real buildings in a row under one roof (council at x 0, inn at x 16, storehouse at
 * x 32, every desk facing south), registered through the state the desk jobs write: a fresh scan of the built
 * blocks, then foundCustom for the council and confirmBuilding for the others.
 */
final class KingdomPeopleVillage {
    /**
     * The three desks stand 16 blocks apart on one row at y 64, and the floor and roof laid in
     * build cover all of them.
     */
    static final BlockPos COUNCIL = new BlockPos(0, 64, 0);
    static final BlockPos INN = new BlockPos(16, 64, 0);
    static final BlockPos STOREHOUSE = new BlockPos(32, 64, 0);
    // Host data the stand-in does not register: plain stairs and a coloured bed.
    private static final Block STAIRS = new StairBlock();
    private static final Block BED = new BedBlock();

    /**
     * The id is random for each instance, so two villages in one world never share it.
     */
    final UUID id = UUID.randomUUID();

    private KingdomPeopleVillage() {}

    /** Builds and registers the village for the founder; the founder's client must be in the world. */
    static KingdomPeopleVillage found(Host host, UUID founder) {
        ServerLevel level = host.overworld();
        // The blocks go down first because each scan below reads what has been placed.
        build(level);
        KingdomPeopleVillage village = new KingdomPeopleVillage();
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        long now = level.getGameTime();
        // The council is founded first because confirming the inn and storehouse looks the village
        // up and throws if it is missing.
        LivingKingdomsState.FoundingResult founded = state.foundCustom(village.id, founder,
                new VillageLifeState.VillageKey("minecraft:overworld", 0, 0), COUNCIL, "Testford", UUID.randomUUID(),
                Direction.SOUTH, BuildingScanner.Range.BASIC, scan(level, COUNCIL, BuildingScanner.Role.COUNCIL),
                now, now, List.of(), true);
        assertEquals(LivingKingdomsState.FoundingCode.APPLIED, founded.code());
        village.confirm(state, level, founder, INN, BuildingScanner.Role.INN);
        village.confirm(state, level, founder, STOREHOUSE, BuildingScanner.Role.STOREHOUSE);
        return village;
    }

    /** The player's quest data with this village entered as her contact 1, a granary (Farwell is contact 0). */
    PlayerQuestData asContact(Host host, UUID player) {
        PlayerQuestData data = QuestState.get(host.server()).getPlayerData(player);
        // The count is 2 because slot 0 holds Farwell. The type is stored one above the enum's
        // ordinal.
        data.setTradeRouteInt("village_count", 2);
        data.setTradeRouteString("village.1.canonical_id", id.toString());
        data.setTradeRouteString("village.1.dimension", "minecraft:overworld");
        data.setTradeRouteInt("village.1.type", VillageBondType.GRANARY.ordinal() + 1);
        return data;
    }

    /**
     * The player's caravan route 0 from this village to the partner at 500/500, as the trade-route jobs store it,
     * surveyed between the two arrivals; returns the route's id.
     */
    UUID routeTo(Host host, PlayerQuestData data, UUID partner) {
        UUID route = UUID.randomUUID();
        data.setTradeRouteFlag("home_bound", true);
        data.setTradeRouteInt("route_count", 1);
        data.setTradeRouteString("route_0_id", route.toString());
        data.setTradeRouteInt("route_0_x", 500);
        data.setTradeRouteInt("route_0_z", 500);
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        // For each end, its arrival goes in as _x, _y and _z under route_0_anchor_home or
        // route_0_anchor_destination, and the flag then marks it set. Both villages must already
        // exist.
        for (var end : List.of(Map.entry("home", id), Map.entry("destination", partner))) {
            BlockPos arrival = state.village(end.getValue()).orElseThrow().arrival();
            String key = "route_0_anchor_" + end.getKey();
            data.setTradeRouteInt(key + "_x", arrival.getX());
            data.setTradeRouteInt(key + "_y", arrival.getY());
            data.setTradeRouteInt(key + "_z", arrival.getZ());
            data.setTradeRouteFlag(key, true);
        }
        return route;
    }

    /** Places the buildings' blocks (the stand-in level keeps no blocks over a restart). */
    static void build(ServerLevel level) {
        // The floor is at y 63 and the roof at y 67, with air between, from x -10 to 42 and z -10
        // to 10. That leaves ten blocks beyond the council at x 0 and the storehouse at x 32.
        for (int x = -10; x <= 42; x++) {
            for (int z = -10; z <= 10; z++) {
                level.setBlock(new BlockPos(x, 63, z), Blocks.COBBLESTONE.defaultBlockState(), 3);
                level.setBlock(new BlockPos(x, 67, z), Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
        }
        councilRoom(level, COUNCIL);

        desk(level, INN, BuildingScanner.Role.INN);
        // A table with four seats around it. Each seat faces away from the table, so whoever sits
        // faces it; for example, the seat at z 5 faces south and the table is at z 3.
        level.setBlock(new BlockPos(18, 64, 3), Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        seat(level, new BlockPos(18, 64, 5), Direction.SOUTH);
        seat(level, new BlockPos(18, 64, 1), Direction.NORTH);
        seat(level, new BlockPos(20, 64, 3), Direction.EAST);
        seat(level, new BlockPos(16, 64, 3), Direction.WEST);
        level.setBlock(new BlockPos(14, 64, -4), Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        seat(level, new BlockPos(14, 64, -2), Direction.SOUTH);
        level.setBlock(new BlockPos(12, 64, 4), Blocks.BARREL.defaultBlockState(), 3);
        level.setBlock(new BlockPos(12, 64, 6), Blocks.BARREL.defaultBlockState(), 3);
        level.setBlock(new BlockPos(22, 64, -3), Blocks.SMOKER.defaultBlockState(), 3);
        // A two-block bed facing east: the foot is at x 20 and the head at x 21, one block further
        // in the facing direction.
        level.setBlock(new BlockPos(20, 64, -5), BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.EAST).setValue(BedBlock.PART, BedPart.FOOT), 3);
        level.setBlock(new BlockPos(21, 64, -5), BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.EAST).setValue(BedBlock.PART, BedPart.HEAD), 3);
        level.setBlock(new BlockPos(12, 64, -3), Blocks.TORCH.defaultBlockState(), 3);

        desk(level, STOREHOUSE, BuildingScanner.Role.STOREHOUSE);
        // z runs -4, -2, 0 and 2, giving four chests along x 36.
        for (int z = -4; z <= 2; z += 2) {
            level.setBlock(new BlockPos(36, 64, z), Blocks.CHEST.defaultBlockState(), 3);
        }
        level.setBlock(new BlockPos(28, 64, -3), Blocks.STONECUTTER.defaultBlockState(), 3);
        level.setBlock(new BlockPos(28, 64, 3), Blocks.TORCH.defaultBlockState(), 3);
    }

    /** The council's desk and furniture around the desk at {@code desk}. */
    private static void councilRoom(ServerLevel level, BlockPos desk) {
        desk(level, desk, BuildingScanner.Role.COUNCIL);
        // One table with seats at z+5 and z+1, each facing away from it, plus a bookshelf and a
        // torch three blocks west of the desk.
        level.setBlock(desk.offset(2, 0, 3), Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        seat(level, desk.offset(2, 0, 5), Direction.SOUTH);
        seat(level, desk.offset(2, 0, 1), Direction.NORTH);
        level.setBlock(desk.offset(-3, 0, 3), Blocks.BOOKSHELF.defaultBlockState(), 3);
        level.setBlock(desk.offset(-3, 0, -3), Blocks.TORCH.defaultBlockState(), 3);
    }

    /** Builds a council room like the village's at {@code desk}; confirms it for another village of the manager. */
    static void confirmCouncil(Host host, UUID manager, UUID village, BlockPos desk) {
        ServerLevel level = host.overworld();
        // A 21 by 21 floor one block below the desk and a roof three above it, matching the main
        // village's y 63 and y 67 around y 64.
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                level.setBlock(desk.offset(x, -1, z), Blocks.COBBLESTONE.defaultBlockState(), 3);
                level.setBlock(desk.offset(x, 3, z), Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
        }
        councilRoom(level, desk);
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        long now = level.getGameTime();
        // The village's current revision is read right before confirming.
        assertEquals(KingdomAnchorRegistry.Result.APPLIED, state.confirmBuilding(manager, village,
                state.village(village).orElseThrow().revision(), UUID.randomUUID(), -1L, desk, Direction.SOUTH,
                BuildingScanner.Range.BASIC, scan(level, desk, BuildingScanner.Role.COUNCIL), now, now));
    }

    private void confirm(LivingKingdomsState state, ServerLevel level, UUID founder, BlockPos pos,
            BuildingScanner.Role role) {
        long now = level.getGameTime();
        assertEquals(KingdomAnchorRegistry.Result.APPLIED, state.confirmBuilding(founder, id,
                state.village(id).orElseThrow().revision(), UUID.randomUUID(), -1L, pos, Direction.SOUTH,
                BuildingScanner.Range.BASIC, scan(level, pos, role), now, now), role.name());
    }

    private static BuildingScanner.Report scan(ServerLevel level, BlockPos pos, BuildingScanner.Role role) {
        // Runs the scan to completion in 256-step slices; on failure, the assertion message lists
        // the checks.
        BuildingScanner scanner = new BuildingScanner(pos, Direction.SOUTH, role, BuildingScanner.Range.BASIC,
                new NativeBuildingProbe(level));
        while (!scanner.done()) {
            scanner.advance(256);
        }
        BuildingScanner.Report report = scanner.report().orElseThrow();
        assertEquals(BuildingScanner.Status.VALID, report.status(), role + " " + report.checks());
        return report;
    }

    private static void desk(ServerLevel level, BlockPos pos, BuildingScanner.Role role) {
        Block desk = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("village-quest",
                role.name().toLowerCase(java.util.Locale.ROOT) + "_desk"));
        level.setBlock(pos, desk.defaultBlockState().setValue(
                de.raldaro.content.block.KingdomAnchorBlock.FACING, Direction.SOUTH), 3);
    }

    /** A bottom straight stair: one sits facing away from its FACING. */
    private static void seat(ServerLevel level, BlockPos pos, Direction facing) {
        level.setBlock(pos, STAIRS.defaultBlockState().setValue(StairBlock.FACING, facing), 3);
    }

    /**
     * Ticks until the building's evidence is fresh enough to spawn and act on (at most 40 ticks old); the desk
     * service rescans only after the cached scan is 40 ticks old, so the window opens and closes.
     */
    void awaitFreshEvidence(Host host, BuildingScanner.Role role) {
        var anchors = LivingKingdomsState.get(host.server()).anchors();
        // Waits at most 100 ticks and returns without failing if the window never opens, so the
        // caller's next step fails instead.
        for (int i = 0; i < 100 && !anchors.maySpawn(anchor(host, role).id(), host.overworld().getGameTime()); i++) {
            host.tick();
        }
    }

    /** Founds the village with the founder standing inside and lets the staff arrive. */
    static KingdomPeopleVillage settled(Host host, Client founder) {
        // The point 8.5, -6.5 lies inside the row between the council and the inn; the 100 ticks
        // let the staff arrive.
        founder.player().snapTo(8.5, 64, -6.5, 0, 0);
        KingdomPeopleVillage village = found(host, founder.player().getUUID());
        host.tick(100);
        return village;
    }

    /** Every living kingdom NPC around the village. */
    static List<KingdomNpcEntity> npcs(Host host) {
        // The box spans x -64 to 96, y 0 to 128 and z -64 to 64, around all three buildings.
        return host.overworld().getEntitiesOfClass(KingdomNpcEntity.class, new AABB(-64, 0, -64, 96, 128, 64),
                KingdomNpcEntity::isAlive);
    }

    /** The village's staff whose bodies are the present ones, by role (guests left out). */
    Map<KingdomPersonRegistry.Role, KingdomPersonRegistry.View> present(Host host) {
        return npcs(host).stream().map(npc -> KingdomNpcService.available(host.overworld(), npc).orElse(null))
                .filter(p -> p != null && p.village().equals(id) && p.guest() < 0)
                .collect(Collectors.toMap(KingdomPersonRegistry.View::role, p -> p, (a, b) -> a));
    }

    /** The present body of a staff role. */
    KingdomNpcEntity body(Host host, KingdomPersonRegistry.Role role) {
        return npcs(host).stream()
                .filter(npc -> KingdomNpcService.available(host.overworld(), npc)
                        .filter(p -> p.village().equals(id) && p.role() == role && p.guest() < 0).isPresent())
                .findFirst().orElseThrow(() -> new AssertionError(role + " is not present"));
    }

    /** Walks the player to two blocks beside the NPC and right-clicks it; returns the new messages. */
    static List<String> talk(Client client, KingdomNpcEntity npc) {
        // The player goes two blocks east while the NPC is west of x 40, otherwise two blocks
        // west, so the player stays under the roof that ends at x 42.
        client.player().snapTo(npc.getX() + (npc.getX() < 40 ? 2 : -2), npc.getY(), npc.getZ(), 0, 0);
        int before = client.messages().size();
        client.useEntity(npc);
        return client.messages().subList(before, client.messages().size());
    }

    /**
     * Farwell, a generated village at 500/500 that the manager once visited (her contact 0, a granary) and now
     * speaks for as its mediator.
     */
    static LivingKingdomsState.VillageView farwell(Host host, UUID manager) {
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        var farwell = visitedFarwell(host, manager);
        org.junit.jupiter.api.Assertions.assertTrue(state.recognizeMediator(farwell.id(), manager, true));
        return state.village(farwell.id()).orElseThrow();
    }

    /** Farwell, a generated village at 500/500 that the manager once visited (her contact 0, a granary). */
    static LivingKingdomsState.VillageView visitedFarwell(Host host, UUID manager) {
        var farwell = LivingKingdomsState.get(host.server()).registerGenerated(
                new VillageLifeState.VillageKey("minecraft:overworld", 500, 500), new BlockPos(500, 64, 500), "Farwell")
                .orElseThrow();
        PlayerQuestData data = QuestState.get(host.server()).getPlayerData(manager);
        // Sets the count to 1, overwriting any earlier contacts; asContact later raises it to 2.
        data.setTradeRouteInt("village_count", 1);
        data.setTradeRouteString("village.0.canonical_id", farwell.id().toString());
        data.setTradeRouteString("village.0.dimension", "minecraft:overworld");
        data.setTradeRouteInt("village.0.x", 500);
        data.setTradeRouteInt("village.0.z", 500);
        data.setTradeRouteInt("village.0.type", 1);
        return farwell;
    }

    /** Both councils agree on a deal of the type (signed, or prepared for a friendship), as their manager. */
    KingdomDiplomacy.View agree(Host host, UUID manager, UUID partner, KingdomDiplomacy.Type type) {
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        var offer = state.diplomacy().offer(manager, id, partner, state.village(id).orElseThrow().revision(),
                state.village(partner).orElseThrow().revision(), type, -1L, KingdomDiplomacy.Terms.BALANCED)
                .orElseThrow();
        return state.diplomacy().accept(manager, offer.id(), offer.revision()).orElseThrow();
    }

    /**
     * The player invites the partner's leader from the council desk, waits for the visit and completes the
     * meeting there; returns the desk's feedback for the completion.
     */
    String meet(Host host, Client client, UUID partner) {
        // The player stands south of the council desk at x 0 and faces north toward it (yaw 180).
        client.player().snapTo(0.5, 64, 3.5, 180, 0);
        awaitFreshEvidence(host, BuildingScanner.Role.COUNCIL);
        client.useBlock(COUNCIL, Direction.SOUTH);
        // The invite is saved first; the 200 ticks then let the partner's leader arrive before the
        // meeting is completed.
        assertEquals("screen.village-quest.building.diplomacy_saved", meeting(host, client, partner, 0));
        host.tick(200);
        awaitFreshEvidence(host, BuildingScanner.Role.COUNCIL);
        return meeting(host, client, partner, 1);
    }

    /** The council desk's meeting action (0 invite, 1 complete) on the friendship with the partner. */
    private static String meeting(Host host, Client client, UUID partner, int action) {
        // Two ticks let the desk's answer come back before the last view is read.
        host.tick(2);
        var view = client.payloads(de.raldaro.network.BuildingPayloads.View.class).getLast();
        var row = view.diplomacy().partners().stream().filter(p -> p.village().equals(partner)).findFirst()
                .orElseThrow();
        client.send(new de.raldaro.network.BuildingPayloads.Action(view.session(), view.revision(),
                de.raldaro.network.BuildingPayloads.Kind.DIPLOMACY_MEETING, partner,
                Long.toString(row.deals().get(2).revision()), action));
        return client.payloads(de.raldaro.network.BuildingPayloads.View.class).getLast().feedback();
    }

    /** The official anchor of a role. */
    KingdomAnchorRegistry.AnchorView anchor(Host host, BuildingScanner.Role role) {
        return LivingKingdomsState.get(host.server()).anchors().official(id, role).orElseThrow();
    }
}
