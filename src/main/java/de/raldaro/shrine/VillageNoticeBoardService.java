/*
 * Builds the player's contact context for the village a notice board stands in. localContext
 * chains checks, and each one returns empty when it fails: the board must be in the player's
 * level, loaded and near the player, then inside a village marker, then matched to a kingdom
 * village by the marker's dimension and centre, and finally the player must hold a contact in
 * their slot for that village. replacementContext runs the same chain and also requires that
 * village's life status to be ACTIVE.
 */
package de.raldaro.shrine;

import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.village.VillageLifeState;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Resolves the village a notice board stands in, as the player's bond with it. */
public final class VillageNoticeBoardService {
    private VillageNoticeBoardService() {}

    /**
     * The board's village, when the player stands within 8 blocks of a loaded board inside a
     * village the player holds a contact slot for.
     */
    public static Optional<VillageNoticeContext> localContext(ServerLevel world, ServerPlayer player, BlockPos board) {
        // distSqr above 64 means farther than 8 blocks in straight-line distance, so a player 6
        // blocks off on both X and Z gives 36 + 36 = 72 and is refused.
        if (world == null || player == null || board == null || player.level() != world
                || !world.hasChunkAt(board) || player.blockPosition().distSqr(board) > 64) return Optional.empty();
        ShadowsTradeRoadEncounterService.VillageMarker marker =
                ShadowsTradeRoadEncounterService.currentVillage(world, board);
        if (marker == null) return Optional.empty();
        String dimension = VillageBondService.dimensionKey(world);
        LivingKingdomsState kingdoms = LivingKingdomsState.get(world.getServer());
        // Kingdom villages are found through the legacy key of dimension and marker centre, so a
        // board in a village with no matching kingdom entry gets no context.
        VillageLifeState.VillageKey key = new VillageLifeState.VillageKey(dimension, marker.centerX(), marker.centerZ());
        LivingKingdomsState.VillageView village = kingdoms.byLegacy(key).orElse(null);
        if (village == null) return Optional.empty();
        PlayerQuestData data = VillageBondService.data(world, player.getUUID());
        int index = VillageBondService.index(data, village.id(), dimension);
        VillageContactService.VillageContact contact = VillageContactService.read(data, index);
        if (contact == null) return Optional.empty();
        // A slot with a contact can still be cut off; connected carries that state, and the
        // context is returned either way.
        boolean connected = !VillageIntroRequestService.lostContact(data, index, kingdoms,
                VillageLifeState.get(world.getServer()));
        return Optional.of(new VillageNoticeContext(village.id(), index, dimension, contact.type(),
                board.immutable(), connected, VillageBondService.view(data, index)));
    }

    /** A board usable as a new contact: the board's village, which must still be active. */
    public static Optional<VillageNoticeContext> replacementContext(ServerLevel world, ServerPlayer player,
            BlockPos board) {
        return localContext(world, player, board).filter(context -> {
            LivingKingdomsState.VillageView village = LivingKingdomsState.get(world.getServer())
                    .village(context.villageId()).orElse(null);
            return village != null && VillageLifeState.get(world.getServer()).status(village.legacyKey())
                    == VillageLifeState.Status.ACTIVE;
        });
    }
}
