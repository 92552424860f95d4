package de.raldaro.reputation;

import de.raldaro.archive.GuildArchiveService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The player's standing with the guild's trades. */
public final class ReputationService {
    /** Trade whose reputation a quest reward raises. */
    public enum ReputationTrack {
        TRADE,
        CRAFTING
    }

    private ReputationService() {
    }

    /**
     * Join backfill: a roadwarden horn carried from before the guild archive kept ids becomes the
     * player's own archived horn.
     */
    public static void backfillRoadwardenHorn(ServerLevel world, ServerPlayer player) {
        // Only the roadwarden horn is adopted on join.
        GuildArchiveService.adoptCarried(world, player, GuildArchiveService.ArchiveItem.ROADWARDEN_HORN);
    }
}
