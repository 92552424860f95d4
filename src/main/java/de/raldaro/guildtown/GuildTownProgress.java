package de.raldaro.guildtown;

import de.raldaro.data.PlayerQuestData;

import java.util.UUID;

/** A player's own guild town progress, kept in the player's quest data. */
public final class GuildTownProgress {
    // The finale is a guild town reward, so its flag is also a personal-reset receipt.
    private static final String FINALE = "guild_town.reward.finale";
    private static final String CHRONICLE = "guild_town.chronicle.";
    /**
     * Once 64 entries exist, new ones are refused rather than replacing old ones.
     */
    private static final int MAX_CHRONICLE = 64;

    private GuildTownProgress() {}

    /** A village as one player knows it: the player and the village anchor x and z. */
    public record VillageIdentity(UUID owner, int x, int z) {}

    public static boolean finaleClaimed(PlayerQuestData data) {
        return data != null && data.hasMilestoneFlag(FINALE);
    }

    /**
     * Appends an entry, such as "artifact_road", to the player's chronicle for the village at the
     * given game time. With unique set, an entry already written for the same village is not
     * written again. False when nothing was written; the chronicle holds at most 64 entries.
     */
    public static boolean addPersonalChronicle(PlayerQuestData data, VillageIdentity village,
            String entry, boolean unique, long gameTime) {
        if (data == null || village == null || village.owner() == null || entry == null || entry.isBlank()) {
            return false;
        }
        // Entries are numbered 0..count-1 under "guild_town.chronicle.<i>.", and the count is
        // stored beside them.
        int count = data.getTradeRouteInt(CHRONICLE + "count");
        // A negative count is treated as unreadable, and nothing is written.
        if (count < 0 || count >= MAX_CHRONICLE) return false;
        if (unique) {
            // A duplicate needs the same entry, owner, x and z. Game time is not compared.
            for (int i = 0; i < count; i++) {
                String prefix = CHRONICLE + i + ".";
                if (entry.equals(data.getTradeRouteString(prefix + "entry"))
                        && village.owner().toString().equals(data.getTradeRouteString(prefix + "owner"))
                        && data.getTradeRouteInt(prefix + "x") == village.x()
                        && data.getTradeRouteInt(prefix + "z") == village.z()) return false;
            }
        }
        // The new entry goes into the slot numbered by the old count.
        String prefix = CHRONICLE + count + ".";
        data.setTradeRouteString(prefix + "owner", village.owner().toString());
        data.setTradeRouteInt(prefix + "x", village.x());
        data.setTradeRouteInt(prefix + "z", village.z());
        data.setTradeRouteString(prefix + "entry", entry);
        // The trade-route store holds ints and strings, so the game time is kept as text.
        data.setTradeRouteString(prefix + "time", Long.toString(gameTime));
        // The count rises only after every field of the slot is set.
        data.setTradeRouteInt(CHRONICLE + "count", count + 1);
        return true;
    }
}
