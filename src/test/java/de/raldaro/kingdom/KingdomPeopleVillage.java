package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import de.raldaro.village.VillageLifeState;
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

/**
 * A founded village of three real buildings in a row under one roof (council at x 0, inn at x 16, storehouse at
 * x 32, every desk facing south), registered through the state the desk jobs write: a fresh scan of the built
 * blocks, then foundCustom for the council and confirmBuilding for the others.
 */
final class KingdomPeopleVillage {
    static final BlockPos COUNCIL = new BlockPos(0, 64, 0);
    static final BlockPos INN = new BlockPos(16, 64, 0);
    static final BlockPos STOREHOUSE = new BlockPos(32, 64, 0);
    // Host data the stand-in does not register: plain stairs and a coloured bed.
    private static final Block STAIRS = new StairBlock();
    private static final Block BED = new BedBlock();

    final UUID id = UUID.randomUUID();

    private KingdomPeopleVillage() {}

    /** Builds and registers the village for the founder; the founder's client must be in the world. */
    static KingdomPeopleVillage found(Host host, UUID founder) {
        ServerLevel level = host.overworld();
        for (int x = -10; x <= 42; x++) {
            for (int z = -10; z <= 10; z++) {
                level.setBlock(new BlockPos(x, 63, z), Blocks.COBBLESTONE.defaultBlockState(), 3);
                level.setBlock(new BlockPos(x, 67, z), Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
        }
        desk(level, COUNCIL, BuildingScanner.Role.COUNCIL);
        level.setBlock(new BlockPos(2, 64, 3), Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        seat(level, new BlockPos(2, 64, 5), Direction.SOUTH);
        seat(level, new BlockPos(2, 64, 1), Direction.NORTH);
        level.setBlock(new BlockPos(-3, 64, 3), Blocks.BOOKSHELF.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-3, 64, -3), Blocks.TORCH.defaultBlockState(), 3);

        desk(level, INN, BuildingScanner.Role.INN);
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
        level.setBlock(new BlockPos(20, 64, -5), BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.EAST).setValue(BedBlock.PART, BedPart.FOOT), 3);
        level.setBlock(new BlockPos(21, 64, -5), BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.EAST).setValue(BedBlock.PART, BedPart.HEAD), 3);
        level.setBlock(new BlockPos(12, 64, -3), Blocks.TORCH.defaultBlockState(), 3);

        desk(level, STOREHOUSE, BuildingScanner.Role.STOREHOUSE);
        for (int z = -4; z <= 2; z += 2) {
            level.setBlock(new BlockPos(36, 64, z), Blocks.CHEST.defaultBlockState(), 3);
        }
        level.setBlock(new BlockPos(28, 64, -3), Blocks.STONECUTTER.defaultBlockState(), 3);
        level.setBlock(new BlockPos(28, 64, 3), Blocks.TORCH.defaultBlockState(), 3);

        KingdomPeopleVillage village = new KingdomPeopleVillage();
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        long now = level.getGameTime();
        LivingKingdomsState.FoundingResult founded = state.foundCustom(village.id, founder,
                new VillageLifeState.VillageKey("minecraft:overworld", 0, 0), COUNCIL, "Testford", UUID.randomUUID(),
                Direction.SOUTH, BuildingScanner.Range.BASIC, scan(level, COUNCIL, BuildingScanner.Role.COUNCIL),
                now, now, List.of(), true);
        assertEquals(LivingKingdomsState.FoundingCode.APPLIED, founded.code());
        village.confirm(state, level, founder, INN, BuildingScanner.Role.INN);
        village.confirm(state, level, founder, STOREHOUSE, BuildingScanner.Role.STOREHOUSE);
        return village;
    }

    private void confirm(LivingKingdomsState state, ServerLevel level, UUID founder, BlockPos pos,
            BuildingScanner.Role role) {
        long now = level.getGameTime();
        assertEquals(KingdomAnchorRegistry.Result.APPLIED, state.confirmBuilding(founder, id,
                state.village(id).orElseThrow().revision(), UUID.randomUUID(), -1L, pos, Direction.SOUTH,
                BuildingScanner.Range.BASIC, scan(level, pos, role), now, now), role.name());
    }

    private static BuildingScanner.Report scan(ServerLevel level, BlockPos pos, BuildingScanner.Role role) {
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

    /** The official anchor of a role. */
    KingdomAnchorRegistry.AnchorView anchor(Host host, BuildingScanner.Role role) {
        return LivingKingdomsState.get(host.server()).anchors().official(id, role).orElseThrow();
    }
}
