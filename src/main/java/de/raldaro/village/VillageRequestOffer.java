/*
 * Immutable data for one village request on offer, giving its amount, reward, support value and
 * primary-need flag.
 */
package de.raldaro.village;

import de.raldaro.shrine.VillageRequestType;

public record VillageRequestOffer(
        int id,
        VillageRequestType request,
        int amount,
        long reward,
        int support,
        boolean primaryNeed
) {
}
