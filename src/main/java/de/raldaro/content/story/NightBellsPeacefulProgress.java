/*
 * Holds pure checks for the peaceful Night Bells chapters: whether a position counts as inside the
 * story's target village, and whether a chapter's counters meet that chapter's thresholds.
 */
package de.raldaro.content.story;

import net.minecraft.core.BlockPos;

final class NightBellsPeacefulProgress {
    private NightBellsPeacefulProgress() {}

    /**
     * The village must be the bound target, matched by centre, and the position must lie within
     * its bounds widened by 16 blocks on each side; with minX 100 and maxX 140, x values from 84
     * to 156 pass.
     */
    static boolean inStoryVillage(ShadowsTradeRoadEncounterService.VillageMarker village, BlockPos position,
                                  boolean targetBound, int targetCenterX, int targetCenterZ) {
        return targetBound
                && village != null
                && position != null
                && village.centerX() == targetCenterX
                && village.centerZ() == targetCenterZ
                && position.getX() >= village.minX() - 16L
                && position.getX() <= village.maxX() + 16L
                && position.getZ() >= village.minZ() - 16L
                && position.getZ() <= village.maxZ() + 16L;
    }

    static boolean complete(boolean inStoryVillage, int chapterIndex, int bellUses,
                            int distinctShrineUses, boolean suppliesReady, boolean guardianReady,
                            boolean finalConfirmation) {
        // Nothing outside the story village counts, whatever the counters say.
        if (!inStoryVillage) return false;
        return switch (chapterIndex) {
            case 0 -> bellUses >= 1 && distinctShrineUses >= 3 && suppliesReady;
            case 1, 2 -> distinctShrineUses >= 3 && suppliesReady;
            case 3 -> bellUses >= 1
                    && distinctShrineUses >= 4
                    && suppliesReady && guardianReady && finalConfirmation;
            // Any chapter index other than 0 to 3 is never complete.
            default -> false;
        };
    }
}
