/*
 * Checks how a player's village contacts are given slots. Each establish call returns a contact
 * whose index is its slot: a village met again keeps its slot and the bond type it first got, and
 * the same id in another dimension counts as another village. The test then reads the slots back
 * and checks the village count, the stored raw level of slot 0 and the bond level looked up by
 * village id.
 */
package de.raldaro.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.village.VillageLifeState;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class VillageContactServiceTest {
    /**
     * Only the id, dimension and x/z vary, and the key is built from the dimension and x/z. The
     * centre sits at y 64, the origin is GENERATED, the name is "Village", and the remaining
     * arguments are 0L and an empty set.
     */
    private static LivingKingdomsState.VillageView village(UUID id, String dimension, int x, int z) {
        return new LivingKingdomsState.VillageView(id, null, LivingKingdomsState.Origin.GENERATED,
                new VillageLifeState.VillageKey(dimension, x, z), new BlockPos(x, 64, z), "Village", 0L, Set.of());
    }

    @Test
    void aVillageKeepsItsSlotAndANewOneIsAppended() {
        // The quest state is read from an empty tag, so this fresh random player starts with no
        // contacts and slot numbering starts at 0.
        PlayerQuestData data = QuestState.fromNbt(new CompoundTag()).getPlayerData(UUID.randomUUID());
        UUID first = UUID.randomUUID();
        assertEquals(0, VillageContactService.establish(data, village(first, "minecraft:overworld", 120, -40),
                VillageBondType.FORGE).index());
        // Met again, with another kind on offer: same slot, the first kind stays.
        assertEquals(0, VillageContactService.establish(data, village(first, "minecraft:overworld", 120, -40),
                VillageBondType.GRANARY).index());
        // The same id in another dimension is another village.
        assertEquals(1, VillageContactService.establish(data, village(first, "minecraft:the_nether", 15, 5),
                null).index());
        // The repeat meeting added nothing, so only the overworld village and the nether one are
        // counted.
        assertEquals(2, VillageBondService.historicalVillageCount(data));
        assertEquals(new VillageContactService.VillageContact(0, 120, -40, VillageBondType.FORGE),
                VillageContactService.read(data, 0));
        // Slot 1 was established with a null type, and read keeps it null.
        assertNull(VillageContactService.read(data, 1).type());
        // Reading past the last used slot gives null rather than an empty contact.
        assertNull(VillageContactService.read(data, 2));
        // The raw level kept under slot 0's key is one above KNOWN's id, while knownBondLevel,
        // found by village id, returns KNOWN itself.
        assertEquals(VillageBondLevel.KNOWN.id() + 1, data.getTradeRouteInt(VillageBondService.villageKey(0, "level")));
        assertEquals(VillageBondLevel.KNOWN, VillageBondService.knownBondLevel(data, first));
    }
}
