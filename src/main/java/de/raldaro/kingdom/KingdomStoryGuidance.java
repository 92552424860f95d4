/*
 * Picks the single next hint for the player's current chapter of the kingdom arc. The checks run
 * in order: no target, target not registered, chapter already complete, then the first unmet
 * requirement. The requirements come from KingdomStoryProgress, and the order of checks here is
 * the order in which hints appear.
 */
package de.raldaro.kingdom;

import de.raldaro.data.PlayerQuestData;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/** Compact, file-localized guidance for the global kingdom arc. */
public final class KingdomStoryGuidance {
    private static final String TEXT = "quest.village-quest.story.living_kingdoms.next.";

    private KingdomStoryGuidance() {
    }

    /**
     * Chapter 0 asks only for the council. Chapter 1 asks for the inn, market and storehouse, then
     * a market place. Chapters 2 to 4 ask for their deeds in list order.
     */
    public static Component next(PlayerQuestData data, LivingKingdomsState state, int chapter) {
        UUID target = KingdomStoryProgress.target(data);
        if (target == null) {
            return Component.translatable(TEXT + "target");
        }
        Optional<LivingKingdomsState.VillageView> village = state.village(target);
        if (village.isEmpty()) {
            return Component.translatable(TEXT + "recover_target");
        }
        String name = village.get().name();
        // Completion is checked before the per-chapter walk, so a finished chapter shows the claim
        // hint rather than any requirement.
        if (KingdomStoryProgress.complete(data, state, chapter)) {
            return Component.translatable(TEXT + "claim", name);
        }
        if (chapter < 2) {
            for (BuildingScanner.Role role : List.of(BuildingScanner.Role.COUNCIL,
                    BuildingScanner.Role.INN, BuildingScanner.Role.MARKET,
                    BuildingScanner.Role.STOREHOUSE)) {
                // For chapter 0 this keeps only COUNCIL, and for chapter 1 only the other three.
                // With the inn earned and the market not, chapter 1 names the market building.
                if ((chapter == 0
                        ? role == BuildingScanner.Role.COUNCIL
                        : role != BuildingScanner.Role.COUNCIL)
                        && !KingdomStoryProgress.earned(data, state, role)) {
                    return Component.translatable(TEXT + "building", name,
                            Component.translatable("screen.village-quest.building.role."
                                    + role.name().toLowerCase(Locale.ROOT)));
                }
            }
            if (chapter == 1 && !KingdomStoryProgress.hasMarketPlace(data, state)) {
                return Component.translatable(TEXT + "place", name);
            }
        }
        for (KingdomStoryProgress.Deed deed : switch (chapter) {
            case 2 -> List.of(KingdomStoryProgress.Deed.MEET_LEADER,
                    KingdomStoryProgress.Deed.MEET_INNKEEPER,
                    KingdomStoryProgress.Deed.MEET_STOREKEEPER);
            case 3 -> List.of(KingdomStoryProgress.Deed.MARKET_TRADE,
                    KingdomStoryProgress.Deed.STORE_DELIVERY);
            case 4 -> List.of(KingdomStoryProgress.Deed.FIRST_PROJECT);
            default -> List.<KingdomStoryProgress.Deed>of();
        }) {
            if (!KingdomStoryProgress.has(data, deed)) {
                // The hint key suffix is the lowercase deed name, so STORE_DELIVERY gives
                // store_delivery.
                return Component.translatable(TEXT + deed.name().toLowerCase(Locale.ROOT), name);
            }
        }
        // Reached mainly for chapters past 4, whose switch arm yields no deeds, so nothing is left
        // to hint.
        return Component.empty();
    }
}
