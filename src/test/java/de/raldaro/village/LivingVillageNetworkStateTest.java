/*
 * Checks the village network state from outside. Needs pair up within each bond type. Matching
 * freight moves a village through a need cycle, while wrong items, wrong places and reused
 * sequences are refused. The NBT document survives a save and load. Removing an owner leaves no
 * snapshot, and a document of another schema stays read-only. The second test changes one state
 * step by step, so each check there depends on the calls before it.
 */
package de.raldaro.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.shrine.VillageBondType;
import de.raldaro.util.TimeUtil;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class LivingVillageNetworkStateTest {
    private static final UUID OWNER = new UUID(1L, 2L);
    private static final UUID PROVIDER = new UUID(3L, 4L);

    @Test
    void needsAlternateWithinTheirVillageType() {
        for (VillageBondType type : VillageBondType.values()) {
            // Each bond type owns exactly two needs, so next() can only swap between them, which
            // the loop below checks in both directions.
            assertEquals(2, Arrays.stream(VillageNeed.values()).filter(n -> n.villageType() == type).count());
        }
        for (VillageNeed need : VillageNeed.values()) {
            VillageNeed next = VillageNeed.next(need.villageType(), need);
            assertNotEquals(need, next);
            assertEquals(need.villageType(), next.villageType());
            assertEquals(need, VillageNeed.next(need.villageType(), next));
            assertTrue(need.key().length() <= 32);
        }
    }

    @Test
    void matchingFreightCompletesCyclesAndTheDocumentRoundTrips() {
        LivingVillageNetworkState state = LivingVillageNetworkState.fromNbt(document(2));
        var before = state.marketSnapshot(OWNER, 0).orElseThrow();
        assertEquals(VillageNeed.GRANARY_HARVEST, before.need());
        // Day 0 lies far in the past, so the village has been unsupplied for long.
        assertEquals(VillageCondition.CRISIS, before.condition());

        long today = TimeUtil.currentDay();
        // Coal does not meet the harvest need, and x=101 misses the village at (100, -40); neither
        // refusal uses up sequence 1, which the loop then delivers successfully.
        assertFalse(state.sharedFreight(OWNER, 0, 100, -40, VillageBondType.GRANARY, PROVIDER, 1, Items.COAL, today));
        assertFalse(state.sharedFreight(OWNER, 0, 101, -40, VillageBondType.GRANARY, PROVIDER, 1, Items.WHEAT, today));
        // Four accepted wheat deliveries with sequences 1 to 4 give the result checked below: one
        // completed cycle, revision 4, the need moved on to GRANARY_PANTRY and CRISIS turned to
        // STABLE.
        for (int sequence = 1; sequence <= 4; sequence++) {
            assertTrue(state.sharedFreight(OWNER, 0, 100, -40, VillageBondType.GRANARY, PROVIDER, sequence,
                    Items.WHEAT, today));
        }
        // A sequence already taken never counts twice.
        assertFalse(state.sharedFreight(OWNER, 0, 100, -40, VillageBondType.GRANARY, PROVIDER, 4, Items.WHEAT, today));
        var after = state.marketSnapshot(OWNER, 0).orElseThrow();
        assertEquals(1, after.cyclesCompleted());
        assertEquals(4, after.revision());
        assertEquals(VillageNeed.GRANARY_PANTRY, after.need());
        assertEquals(VillageCondition.STABLE, after.condition());

        CompoundTag saved = LivingVillageNetworkState.toNbt(state);
        // Saving the reloaded state must give an equal tag, so nothing that toNbt writes is lost
        // by fromNbt.
        assertEquals(saved, LivingVillageNetworkState.toNbt(LivingVillageNetworkState.fromNbt(saved)));

        assertTrue(state.hasOwner(OWNER));
        state.removeOwner(OWNER);
        assertFalse(state.hasOwner(OWNER));
        assertTrue(state.marketSnapshot(OWNER, 0).isEmpty());

        // Another schema stays read-only and is written back unchanged.
        LivingVillageNetworkState other = LivingVillageNetworkState.fromNbt(document(1));
        assertTrue(other.readOnly());
        assertEquals(1, other.schemaVersion());
        assertEquals(document(1), LivingVillageNetworkState.toNbt(other));
    }

    /**
     * A one-village save at (100, -40) with index 0, need GRANARY_HARVEST, zero counters, last
     * supply on day 0 and no taken sequences; only the schema version varies.
     */
    private static CompoundTag document(int schema) {
        CompoundTag village = new CompoundTag();
        village.putString("owner", OWNER.toString());
        village.putInt("index", 0);
        village.putString("type", "GRANARY");
        village.putInt("x", 100);
        village.putInt("z", -40);
        village.putString("need", "GRANARY_HARVEST");
        village.putInt("cyclesCompleted", 0);
        village.putInt("revision", 0);
        village.putInt("supplied", 0);
        village.putLong("lastSupplyDay", 0L);
        village.put("sequences", new ListTag());
        ListTag villages = new ListTag();
        villages.add(village);
        CompoundTag root = new CompoundTag();
        root.putInt("schemaVersion", schema);
        root.put("villages", villages);
        return root;
    }
}
