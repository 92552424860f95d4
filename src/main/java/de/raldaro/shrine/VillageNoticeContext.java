/*
 * Holds the data for one village notice, including the village id, slot index, dimension, location
 * and bond view.
 */
package de.raldaro.shrine;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record VillageNoticeContext(UUID villageId, int index, String dimension,
                                   VillageBondType type, BlockPos location,
                                   boolean connected,
                                   VillageBondService.VillageBondView bond) {
}
