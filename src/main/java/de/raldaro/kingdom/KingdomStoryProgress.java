/*
 * Keeps the living kingdoms story state in a player's trade-route string store. It holds a target
 * village, an epoch minted per binding, one receipt per deed for the current target, and
 * per-village project receipts that outlive target changes. bind moves the current deed receipts
 * into project receipts before clearing them. record and recordProject each write a key only once.
 * The earned, market-place and completion checks combine these receipts with the anchor and
 * market-place registries of LivingKingdomsState, and an empty stored string means unset
 * throughout.
 */
package de.raldaro.kingdom;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryQuestKeys;

import java.util.UUID;

/** Confirmed receipts for the living kingdoms story arc. */
public final class KingdomStoryProgress {
    public static final String ARC = "living_kingdoms";
    public static final String TARGET = "kingdoms.story.target";
    public static final String CHECK_EARNED = "kingdoms.dorfcheck.earned";
    private static final String RECEIPT = "kingdoms.story.receipt.";
    private static final String EPOCH = "kingdoms.story.target_epoch";

    private KingdomStoryProgress() {
    }

    public enum Deed {
        MEET_LEADER,
        MEET_INNKEEPER,
        MEET_STOREKEEPER,
        MARKET_TRADE,
        STORE_DELIVERY,
        FIRST_PROJECT
    }

    /**
     * Returns null for missing data, an unparsable stored string or the NONE sentinel, so callers
     * can treat null as having no target.
     */
    public static UUID target(PlayerQuestData data) {
        if (data == null) {
            return null;
        }
        try {
            UUID target = UUID.fromString(data.getTradeRouteString(TARGET));
            return target.equals(BuildingSessionPolicy.NONE) ? null : target;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns true when the village already is the target or the binding changed. Once a target
     * exists, it refuses if the current chapter's shared turn-in is consumed or if the rebind is
     * not explicit.
     */
    public static boolean bind(PlayerQuestData data, UUID village, boolean explicitRebind) {
        if (data == null || village == null || village.equals(BuildingSessionPolicy.NONE)) {
            return false;
        }
        UUID old = target(data);
        if (village.equals(old)) {
            return true;
        }
        if (old != null
                // Once the shared turn-in of the current chapter is consumed, the target is fixed.
                && data.hasStoryFlag(StoryQuestKeys.sharedTurnInConsumed(
                StoryArcType.LIVING_KINGDOMS,
                data.getStoryChapterProgress(ARC)))) {
            return false;
        }
        if (old != null && !explicitRebind) {
            return false;
        }
        // Each held deed receipt is copied into the old village's project record before being
        // wiped, so hasProject still sees it there. FIRST_PROJECT is rejected by recordProject and
        // is not carried over.
        if (old != null) {
            for (Deed deed : Deed.values()) {
                if (has(data, deed)) {
                    recordProject(data, old, deed,
                            data.getTradeRouteString(RECEIPT + deed.name()), true);
                }
            }
        }
        data.setTradeRouteString(TARGET, village.toString());
        // Every new binding gets a fresh epoch.
        data.setTradeRouteString(EPOCH, UUID.randomUUID().toString());
        // has() treats an empty receipt as not done, so the new target starts with no deeds.
        for (Deed deed : Deed.values()) {
            data.setTradeRouteString(RECEIPT + deed.name(), "");
        }
        return true;
    }

    /** Returns the epoch of the current target binding, minting one when asked to adopt. */
    static UUID targetEpoch(PlayerQuestData data, boolean adopt) {
        if (target(data) == null) {
            return null;
        }
        String raw = data.getTradeRouteString(EPOCH);
        // Only an empty epoch is replaced. A malformed non-empty one is kept and yields null.
        if (raw.isEmpty() && adopt) {
            raw = UUID.randomUUID().toString();
            data.setTradeRouteString(EPOCH, raw);
        }
        try {
            UUID epoch = UUID.fromString(raw);
            // The round-trip check rejects strings that UUID.fromString accepts but are not
            // canonical, such as uppercase hex, so only the exact stored form counts.
            return !epoch.equals(BuildingSessionPolicy.NONE) && epoch.toString().equals(raw)
                    ? epoch
                    : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    public static boolean record(
            PlayerQuestData data,
            UUID village,
            Deed deed,
            String receipt,
            boolean confirmed
    ) {
        // Only a confirmed receipt for the current target is stored, and it must be non-blank, at
        // most 128 characters and free of control characters.
        if (!confirmed || data == null || village == null || !village.equals(target(data))
                || deed == null || receipt == null || receipt.isBlank() || receipt.length() > 128
                || receipt.codePoints().anyMatch(Character::isISOControl)) {
            return false;
        }
        String key = RECEIPT + deed.name();
        // The first write wins. A deed already recorded keeps its receipt and the call returns
        // false, so repeated events never overwrite it.
        if (!data.getTradeRouteString(key).isEmpty()) {
            return false;
        }
        data.setTradeRouteString(key, receipt);
        return true;
    }

    public static boolean has(PlayerQuestData data, Deed deed) {
        return data != null && deed != null
                && !data.getTradeRouteString(RECEIPT + deed.name()).isEmpty();
    }

    /** Per-village record of a deed that survives changes of the story target. */
    public static boolean recordProject(
            PlayerQuestData data,
            UUID village,
            Deed deed,
            String receipt,
            boolean confirmed
    ) {
        // FIRST_PROJECT is never kept per village, and the NONE sentinel is refused as a village.
        if (!confirmed || data == null || village == null
                || village.equals(BuildingSessionPolicy.NONE) || deed == null
                || deed == Deed.FIRST_PROJECT || receipt == null || receipt.isBlank()
                || receipt.length() > 128
                || receipt.codePoints().anyMatch(Character::isISOControl)) {
            return false;
        }
        // The key embeds the village UUID and the deed name, so each village keeps one receipt per
        // deed.
        String key = "kingdoms.project.receipt." + village + "." + deed.name();
        if (!data.getTradeRouteString(key).isEmpty()) {
            return false;
        }
        data.setTradeRouteString(key, receipt);
        return true;
    }

    public static boolean hasProject(PlayerQuestData data, UUID village, Deed deed) {
        // Also true when the village is the current target and the deed is held in the target
        // receipts, so a deed recorded only through record still counts.
        return data != null && village != null && deed != null && (!data.getTradeRouteString(
                "kingdoms.project.receipt." + village + "." + deed.name()).isEmpty()
                || village.equals(target(data)) && has(data, deed));
    }

    public static boolean earned(
            PlayerQuestData data,
            LivingKingdomsState state,
            BuildingScanner.Role role
    ) {
        UUID target = target(data);
        // A missing official anchor counts as not earned, and so does a target that is no longer
        // registered.
        return target != null && state != null && state.village(target).isPresent()
                && state.anchors().official(target, role)
                .map(KingdomAnchorRegistry.AnchorView::earned).orElse(false);
    }

    public static boolean hasMarketPlace(PlayerQuestData data, LivingKingdomsState state) {
        UUID target = target(data);
        // True only when the target's official market anchor has at least one assigned market
        // place.
        return target != null && state.anchors().official(target, BuildingScanner.Role.MARKET)
                .filter(anchor -> !state.marketPlaces().assigned(anchor.id()).isEmpty())
                .isPresent();
    }

    public static boolean complete(PlayerQuestData data, LivingKingdomsState state, int chapter) {
        if (target(data) == null || state == null || state.village(target(data)).isEmpty()) {
            return false;
        }
        // Chapters 0 and 1 depend on building anchors in the shared state, and chapters 2 to 4 on
        // the player's own deed receipts. Any other chapter is never complete.
        return switch (chapter) {
            case 0 -> earned(data, state, BuildingScanner.Role.COUNCIL);
            case 1 -> earned(data, state, BuildingScanner.Role.INN)
                    && earned(data, state, BuildingScanner.Role.MARKET)
                    && earned(data, state, BuildingScanner.Role.STOREHOUSE)
                    && hasMarketPlace(data, state);
            case 2 -> has(data, Deed.MEET_LEADER) && has(data, Deed.MEET_INNKEEPER)
                    && has(data, Deed.MEET_STOREKEEPER);
            case 3 -> has(data, Deed.MARKET_TRADE) && has(data, Deed.STORE_DELIVERY);
            case 4 -> has(data, Deed.FIRST_PROJECT);
            default -> false;
        };
    }

    /** Grants the recipe unlocks to players past the first chapter or done with the arc. */
    public static boolean restoreUnlocks(PlayerQuestData data) {
        // Because && binds tighter than ||, this returns false for null data, or for a player
        // below chapter 1 who has not completed the arc.
        if (data == null || data.getStoryChapterProgress(ARC) < 1
                && !data.hasStoryCompleted(ARC)) {
            return false;
        }
        // This is computed before the flags are set, so it reports whether either unlock was
        // missing.
        boolean changed = !data.hasMilestoneFlag("kingdoms.council_recipe")
                || !data.hasMilestoneFlag("kingdoms.buildings_recipes");
        data.setMilestoneFlag("kingdoms.council_recipe", true);
        data.setMilestoneFlag("kingdoms.buildings_recipes", true);
        return changed;
    }

    public static boolean hasLocalRoutePermit(PlayerQuestData data) {
        // The permit comes from reaching chapter 2, from finishing the arc, or from its own
        // milestone flag.
        return data != null && (data.getStoryChapterProgress(ARC) >= 2
                || data.hasStoryCompleted(ARC)
                || data.hasMilestoneFlag("kingdoms.route_permit.earned"));
    }
}
