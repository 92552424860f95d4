/*
 * Checks that local trust clamps at the minimum and that an NBT round trip keeps the values and
 * the village keys.
 */
package de.raldaro.reputation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.raldaro.village.VillageLifeState;

import java.util.List;

import org.junit.jupiter.api.Test;

class SocialReputationDataTest {
    @Test
    void trustIsClampedAndItsVillagesReadBackFromTheirKeys() {
        SocialReputationData data = new SocialReputationData();
        VillageLifeState.VillageKey nether = new VillageLifeState.VillageKey("minecraft:the_nether", -120, 40);
        VillageLifeState.VillageKey home = new VillageLifeState.VillageKey("minecraft:overworld", 7, -3);
        data.adjustLocalTrust(nether, -80);
        // Two adjustments of -80 total -160, which goes below MIN_TRUST, so the read value is the
        // clamp.
        data.adjustLocalTrust(nether, -80);
        data.adjustLocalTrust(home, 25);
        assertEquals(SocialReputationRules.MIN_TRUST, data.localTrust(nether));
        SocialReputationData reloaded = SocialReputationData.fromNbt(data.toNbt());
        // home comes before nether although nether was adjusted first, so the reloaded list does
        // not follow insertion order.
        assertEquals(List.of(home, nether), reloaded.trustedVillages());
        assertEquals(25, reloaded.localTrust(home));
    }
}
