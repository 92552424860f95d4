package de.raldaro.content.story;

import de.raldaro.kingdom.KingdomVillageService;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.quest.EncounterEntityLifecycle;
import de.raldaro.village.GuildCornerCandidateSearch;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

/** The villages along the trade road and the road story's encounters. */
public final class ShadowsTradeRoadEncounterService {
    private ShadowsTradeRoadEncounterService() {}

    /** How far a generated village reaches around its bell. */
    private static final int VILLAGE_REACH = 96;
    /**
     * Only entities carrying these tags are removed by despawnAll.
     */
    private static final Set<String> TAGS = Set.of("vq_trade_road_caravan", "vq_trade_road_traitor",
            "vq_trade_road_hostile");

    /**
     * A village: its id ("x_z" of its legacy centre), that centre, its bounds and the footprints
     * of its buildings.
     */
    public record VillageMarker(String id, int centerX, int centerZ, int minX, int maxX, int minZ, int maxZ,
                                List<GuildCornerCandidateSearch.StructureFootprint> footprints) {
        public VillageMarker {
            // List.copyOf keeps later changes to the passed list out of the marker, and it rejects
            // null entries.
            footprints = List.copyOf(footprints);
        }
    }

    /**
     * The kingdom village whose zones alone hold the position; otherwise the generated village
     * whose meeting point (its bell) is nearest within 96 blocks, centred on that bell and
     * reaching 96 blocks around it; null when neither is there.
     */
    public static VillageMarker currentVillage(ServerLevel world, BlockPos pos) {
        // A null world or position yields null instead of throwing.
        if (world == null || pos == null) return null;
        // A kingdom village wins even when a generated bell is closer.
        VillageMarker kingdom = KingdomVillageService.current(LivingKingdomsState.get(world.getServer()),
                world.dimension().identifier().toString(), pos);
        if (kingdom != null) return kingdom;
        // The search radius and the bounds share the same 96. For example, a bell at 100,-40 gives
        // id "100_-40", x 4..196 and z -136..56. Generated villages carry no footprints, and any
        // bell counts whether claimed or not.
        return world.getPoiManager().findClosest(type -> type.is(PoiTypes.MEETING), pos, VILLAGE_REACH,
                PoiManager.Occupancy.ANY).map(bell -> new VillageMarker(bell.getX() + "_" + bell.getZ(),
                bell.getX(), bell.getZ(), bell.getX() - VILLAGE_REACH, bell.getX() + VILLAGE_REACH,
                bell.getZ() - VILLAGE_REACH, bell.getZ() + VILLAGE_REACH, List.of())).orElse(null);
    }

    /** No road encounter is staged in the world, so none keeps travellers away. */
    public static boolean ambientConflict(BlockPos position) {
        return false;
    }

    /** Removes the road story's caravan, traitor and hostiles left from an earlier session. */
    public static void despawnAll(ServerLevel world) {
        EncounterEntityLifecycle.discardTagged(world, TAGS);
    }

    /** No encounter runs for the player, so a personal restart has nothing to undo here. */
    public static void adminResetPlayer(ServerLevel world, UUID player) {
    }

    /** No encounter state is kept between ticks. */
    public static void resetRuntimeState() {
    }
}
