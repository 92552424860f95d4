package de.raldaro.village;

import de.raldaro.content.block.GuildNoticePostBlock;
import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.registry.ModItems;
import de.raldaro.shrine.VillageBondService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The guild corner of a village: where its guild notice post stands. Once a second, each online
 * player who stands in a village without a corner starts a search there
 * (GuildCornerCandidateSearch), which goes on a few cells each tick; the first safe site gets the
 * post, kept as the village's landmark (GuildCornerLandmarkState). A village whose box holds no
 * safe site gets none until the runtime state is reset.
 */
public final class GuildCornerPlacementService {
    /** Each player's running search. */
    private static final Map<UUID, GuildCornerCandidateSearch> SEARCHES = new HashMap<>();
    /** Villages (dimension and marker id) whose search found no site. */
    private static final Set<String> EXHAUSTED = new HashSet<>();

    private GuildCornerPlacementService() {}

    /** Replaceable cover (air, grass, snow layers...) holding no fluid. */
    public static boolean isClearableCover(BlockState state) {
        return state != null && state.is(BlockTags.REPLACEABLE) && state.getFluidState().isEmpty();
    }

    /** A landmark whose post is gone is forgotten, so its village gets a post again on a later visit. */
    public static void onBlockReplaced(ServerLevel world, BlockPos pos, BlockState before, BlockState after) {
        // Only a post turning into something else forgets the landmark. A post replaced by a post
        // keeps it, and the position must be the landmark's anchor.
        if (before != null && before.getBlock() instanceof GuildNoticePostBlock
                && !(after.getBlock() instanceof GuildNoticePostBlock)) {
            GuildCornerLandmarkState.get(world.getServer()).remove(VillageBondService.dimensionKey(world), pos);
        }
    }

    public static void onServerTick(MinecraftServer server) {
        GuildCornerLandmarkState landmarks = GuildCornerLandmarkState.get(server);
        // New searches start only every 20 game ticks. Searches already running advance every
        // tick.
        if (server.overworld().getGameTime() % 20L == 0L) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // One search per player. A player already searching gets no second one, even in
                // another village.
                if (SEARCHES.containsKey(player.getUUID())) continue;
                ShadowsTradeRoadEncounterService.VillageMarker village =
                        ShadowsTradeRoadEncounterService.currentVillage(player.level(), player.blockPosition());
                // Two players in one village may each search it. Once one places a post, open()
                // fails for the other, and its search is dropped.
                if (village != null && open(landmarks, player.level(), village)) {
                    SEARCHES.put(player.getUUID(), new GuildCornerCandidateSearch(player.level(), village));
                }
            }
        }
        // A search ends when its village closes, when it places a post, or when it has looked at
        // every ring.
        SEARCHES.values().removeIf(search -> {
            if (!open(landmarks, search.world, search.village)) return true;
            GuildCornerCandidateSearch.Site site = search.next();
            if (site != null) place(landmarks, search, site);
            else if (search.done()) EXHAUSTED.add(key(search.world, search.village));
            return site != null || search.done();
        });
    }

    /** The village has no landmark yet, and no search of it has come up empty. */
    private static boolean open(GuildCornerLandmarkState landmarks, ServerLevel world,
            ShadowsTradeRoadEncounterService.VillageMarker village) {
        return !EXHAUSTED.contains(key(world, village))
                && !landmarks.has(VillageBondService.dimensionKey(world), village.id());
    }

    private static String key(ServerLevel world, ShadowsTradeRoadEncounterService.VillageMarker village) {
        return VillageBondService.dimensionKey(world) + "/" + village.id();
    }

    /** Clears the post's cells, sets the post with its facing and keeps it as the village's landmark. */
    private static void place(GuildCornerLandmarkState landmarks, GuildCornerCandidateSearch search,
            GuildCornerCandidateSearch.Site site) {
        for (BlockPos cell : GuildNoticePostBlock.occupiedPositions(site.anchor(), site.forward())) {
            // Flag 3 updates neighbours and sends the change to clients.
            search.world.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
        }
        search.world.setBlock(site.anchor(), ((BlockItem) ModItems.GUILD_NOTICE_POST).getBlock().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, site.forward()), 3);
        // The footprint kept is GuildNoticePostSite's, the same box the search checked.
        landmarks.put(new GuildCornerLandmarkState.Landmark(VillageBondService.dimensionKey(search.world),
                search.village.id(), site.anchor(), site.forward(),
                GuildNoticePostSite.footprint(site.anchor(), site.forward())));
    }

    public static void handleDisconnect(UUID player) {
        // The search is dropped. The village can be searched again on a later visit.
        SEARCHES.remove(player);
    }

    public static void resetRuntimeState() {
        // Clears every running search and makes exhausted villages eligible again.
        SEARCHES.clear();
        EXHAUSTED.clear();
    }
}
