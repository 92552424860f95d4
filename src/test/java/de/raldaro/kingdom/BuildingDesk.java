/*
 * Fixtures for the building-desk tests: halls laid out around a south-facing desk, beds and
 * resident villagers, and helpers that work the desk screen over the network. Calls run in order:
 * hall builds the room, open stands the player in front and uses the desk, then act sends actions,
 * and found chains unlock, open and a FOUND action. The helpers share no fields; what links them
 * is the client's list of received View payloads. view takes the newest of these, and act copies
 * its session and revision into every Action it sends, so act needs a view already received.
 */
package de.raldaro.kingdom;

import java.util.List;
import java.util.Locale;

import de.raldaro.content.block.KingdomAnchorBlock;
import de.raldaro.data.QuestState;
import de.raldaro.network.BuildingPayloads;
import host.Client;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/** Set-up for the building-desk tests: small buildings of stand-in blocks around a desk that faces south, and desk actions. */
final class BuildingDesk {
    /**
     * Both blocks are built directly rather than looked up in the registry, and every hall reuses
     * them: STAIRS backs each seat, BED each bed.
     */
    static final Block STAIRS = new StairBlock();
    static final Block BED = new BedBlock();

    private BuildingDesk() {
    }

    /**
     * Maps the role's enum name to an id in the village-quest namespace, e.g. COUNCIL gives
     * council_desk; Locale.ROOT keeps the lowercasing the same under any default locale.
     */
    static Block desk(BuildingScanner.Role role) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("village-quest",
                role.name().toLowerCase(Locale.ROOT) + "_desk"));
    }

    /**
     * A 13 by 13 hall around the desk: a stone floor under it, a stone roof three above, a lantern, and what the role
     * needs. Returns the desk's position.
     */
    static BlockPos hall(ServerLevel level, BlockPos desk, BuildingScanner.Role role) {
        // Offsets run from -6 to 6 inclusive, 13 columns each way, so 169 floor blocks one below
        // the desk and 169 roof blocks three above, leaving three open layers at desk height and
        // the two above it.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                level.setBlock(desk.offset(dx, -1, dz), Blocks.SMOOTH_STONE.defaultBlockState(), 3);
                level.setBlock(desk.offset(dx, 3, dz), Blocks.SMOOTH_STONE.defaultBlockState(), 3);
            }
        }
        // The desk faces south to match open, which stands the player two blocks south and uses
        // the desk from that side.
        level.setBlock(desk, desk(role).defaultBlockState().setValue(KingdomAnchorBlock.FACING, Direction.SOUTH), 3);
        // Offset 5 east and 5 north of the desk, near the hall's north-east corner.
        put(level, desk, 5, -5, Blocks.LANTERN.defaultBlockState());
        // A role without a case here gets only the bare hall with desk and lantern.
        switch (role) {
            // One table three south-east of the desk, with a seat on its north side looking south
            // and one on its south side looking north, both facing it.
            case COUNCIL -> {
                put(level, desk, 3, 3, Blocks.CRAFTING_TABLE.defaultBlockState());
                seat(level, desk, 3, 1, Direction.SOUTH);
                seat(level, desk, 3, 5, Direction.NORTH);
                put(level, desk, -3, 3, Blocks.BOOKSHELF.defaultBlockState());
            }
            // The first table has seats on all four sides looking at it; the second table at (3,
            // -3) gets one seat south of it looking north, and barrels and a smoker line the west
            // side.
            case INN -> {
                put(level, desk, 3, 3, Blocks.CRAFTING_TABLE.defaultBlockState());
                seat(level, desk, 3, 1, Direction.SOUTH);
                seat(level, desk, 3, 5, Direction.NORTH);
                seat(level, desk, 1, 3, Direction.EAST);
                seat(level, desk, 5, 3, Direction.WEST);
                put(level, desk, 3, -3, Blocks.CRAFTING_TABLE.defaultBlockState());
                seat(level, desk, 3, -1, Direction.NORTH);
                put(level, desk, -5, 0, Blocks.BARREL.defaultBlockState());
                put(level, desk, -5, 1, Blocks.BARREL.defaultBlockState());
                put(level, desk, -5, 3, Blocks.SMOKER.defaultBlockState());
                // The bed's foot is at (-3, -3) from the desk, so its head lands at (-3, -4).
                bed(level, desk.offset(-3, 0, -3));
            }
            case MARKET -> {
                put(level, desk, 2, 3, Blocks.BARREL.defaultBlockState());
                put(level, desk, 3, 3, Blocks.BARREL.defaultBlockState());
                put(level, desk, -2, 3, BuiltInRegistries.BLOCK.getValue(
                        Identifier.fromNamespaceAndPath("village-quest", "market_stall")).defaultBlockState());
                put(level, desk, -3, 3, Blocks.BARREL.defaultBlockState());
            }
            case STOREHOUSE -> {
                // Four barrels stand along the west side at dz -2, -1, 0 and 1.
                for (int dz = -2; dz <= 1; dz++) put(level, desk, -5, dz, Blocks.BARREL.defaultBlockState());
                put(level, desk, 3, 3, Blocks.SMITHING_TABLE.defaultBlockState());
            }
        }
        // The position passed in comes back unchanged, so a call can feed straight into open or
        // put.
        return desk;
    }

    /** A bed with its foot here and its head to the north. */
    static void bed(ServerLevel level, BlockPos foot) {
        BlockState state = BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH);
        level.setBlock(foot, state, 3);
        // The head goes one block north with part HEAD, while the foot keeps the state's default
        // part.
        level.setBlock(foot.relative(Direction.NORTH), state.setValue(BedBlock.PART, BedPart.HEAD), 3);
    }

    /**
     * Offsets are horizontal only; every piece sits at the desk's own height.
     */
    static void put(ServerLevel level, BlockPos desk, int dx, int dz, BlockState state) {
        level.setBlock(desk.offset(dx, 0, dz), state, 3);
    }

    /** A stair one sits on looking towards {@code looking}. */
    private static void seat(ServerLevel level, BlockPos desk, int dx, int dz, Direction looking) {
        // A stair's FACING is set opposite to the looking direction: seat(..., SOUTH) places a
        // stair facing north.
        put(level, desk, dx, dz, STAIRS.defaultBlockState().setValue(StairBlock.FACING, looking.getOpposite()));
    }

    static void unlock(Client client, String flag) {
        // The flag goes into the quest data of the server that the player's level belongs to.
        QuestState.get(client.player().level().getServer()).getPlayerData(client.player().getUUID())
                .setMilestoneFlag(flag, true);
    }

    static BuildingPayloads.View view(Client client) {
        List<BuildingPayloads.View> views = client.payloads(BuildingPayloads.View.class);
        // The newest view, or null when none has arrived.
        return views.isEmpty() ? null : views.getLast();
    }

    /** Sends an action as the open screen does, for the last view received. */
    static BuildingPayloads.View act(Client client, BuildingPayloads.Kind kind, java.util.UUID target, String name,
            int index) {
        BuildingPayloads.View view = view(client);
        // Session and revision come from the last view, so the action is tied to what the screen
        // last showed.
        client.send(new BuildingPayloads.Action(view.session(), view.revision(), kind, target, name, index));
        // The view list is read again after the send, so this is the newest view at that moment.
        return view(client);
    }

    static BuildingPayloads.View act(Client client, BuildingPayloads.Kind kind) {
        // The short form sends no target, an empty name and index 0.
        return act(client, kind, BuildingPayloads.NONE, "", 0);
    }

    static void standAt(Client client, BlockPos pos) {
        // Adding 0.5 centres the player on the block; yaw and pitch are both zero.
        client.player().snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
    }

    /** Opens the desk from two blocks in front of it and lets its first scan finish. */
    static BuildingPayloads.View open(host.Host host, Client client, BlockPos desk) {
        // Ten ticks let the new position settle before the desk is used from its south face;
        // thirty more let its first scan finish.
        standAt(client, desk.relative(Direction.SOUTH, 2));
        host.tick(10);
        client.useBlock(desk, Direction.SOUTH);
        host.tick(30);
        return view(client);
    }

    /** Founds a village from the council desk (unlocking it first) and returns the desk's view after. */
    static BuildingPayloads.View found(host.Host host, Client client, BlockPos council, String name) {
        // The council unlock is set first.
        unlock(client, KingdomBuildingService.COUNCIL_UNLOCK);
        open(host, client, council);
        // The village name travels in the action's name field, with no target and index 0.
        act(client, BuildingPayloads.Kind.FOUND, BuildingPayloads.NONE, name, 0);
        host.tick(45);
        return view(client);
    }

    /** A grown villager standing here whose home is the bed with its foot at {@code bed}, working at {@code job}. */
    static Villager resident(ServerLevel level, BlockPos at, BlockPos bed,
            net.minecraft.resources.ResourceKey<VillagerProfession> profession, BlockPos job) {
        Villager villager = new Villager(EntityTypes.VILLAGER, level);
        villager.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(villager);
        // HOME points at the bed's foot in this level's dimension.
        villager.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed));
        // orElseThrow stops the set-up at once if the profession key is not registered.
        villager.setVillagerData(new VillagerData(BuiltInRegistries.VILLAGER_PROFESSION.get(profession).orElseThrow()));
        // A null job leaves the job-site memory unset.
        if (job != null) villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), job));
        return villager;
    }
}
