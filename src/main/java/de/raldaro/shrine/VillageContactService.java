package de.raldaro.shrine;

import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.KingdomMarketHomes;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.reputation.ProtectedVillageIndex;
import de.raldaro.util.TimeUtil;
import de.raldaro.village.LivingVillageNetworkState;
import de.raldaro.village.VillageLifeState;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The villages a player has met, kept as bond slots in the player's trade-route store. Slots are
 * history: they are appended and never removed, so an index stays valid for good.
 */
public final class VillageContactService {
    /** Slots beyond this are refused, so the history cannot grow without bound. */
    static final int MAX_CONTACTS = 1024;
    /**
     * Shared result for every refusal; its index is -1.
     */
    private static final Establishment REFUSED = new Establishment(false, -1);

    private VillageContactService() {}

    /** A stored contact: its slot, the village anchor and the village's kind (null if unknown). */
    public record VillageContact(int villageIndex, int x, int z, VillageBondType type) {}

    /** Whether the contact is held, and its slot (-1 when refused). */
    public record Establishment(boolean accepted, int index) {}

    /**
     * Records that the player met the village around the marker. The village is registered as a
     * generated village under the key of the marker's centre (an existing village at that key is
     * kept), then bound to a slot of the player. The player must be online in this level.
     */
    public static Establishment establish(ServerLevel world, UUID player,
            ShadowsTradeRoadEncounterService.VillageMarker marker) {
        if (world == null || player == null || marker == null) return REFUSED;
        ServerPlayer online = world.getServer().getPlayerList().getPlayer(player);
        // The player must be online and in this very level.
        if (online == null || online.level() != world) return REFUSED;
        LivingKingdomsState kingdoms = LivingKingdomsState.get(world.getServer());
        // The key comes from the marker's centre, not from the player's position.
        VillageLifeState.VillageKey key = new VillageLifeState.VillageKey(
                VillageBondService.dimensionKey(world), marker.centerX(), marker.centerZ());
        Optional<LivingKingdomsState.VillageView> village = kingdoms.registerGenerated(key,
                online.blockPosition(), "Village " + marker.centerX() + ", " + marker.centerZ());
        if (village.isEmpty()) return REFUSED;
        // A kind already bound to the village's market is kept; otherwise it follows from the id,
        // so every player sees the same kind for the same village.
        UUID id = village.get().id();
        VillageBondType type = kingdoms.marketHomes().profile(id).map(KingdomMarketHomes.Profile::type)
                .orElse(VillageBondType.values()[Math.floorMod(id.hashCode(), VillageBondType.values().length)]);
        QuestState state = QuestState.get(world.getServer());
        Establishment result = establish(state.getPlayerData(player), village.get(), type);
        // Saves only when the slot is held. The per-player overload does not save.
        if (result.accepted()) state.setDirty();
        // An accepted overworld contact joins the player's village network.
        VillageContact contact = read(state.getPlayerData(player), result.index());
        // This runs for existing contacts too, each time the player meets the village again.
        if (contact != null && key.dimension().equals("minecraft:overworld"))
            LivingVillageNetworkState.get(world.getServer()).add(player, result.index(), contact.type(), contact.x(),
                    contact.z(), TimeUtil.currentDay());
        return result;
    }

    /**
     * Binds the village to a slot of the player: the slot already holding its id in the same
     * dimension, or a new one. A slot without a kind takes the given one. The caller saves.
     */
    public static Establishment establish(PlayerQuestData data, LivingKingdomsState.VillageView village,
            VillageBondType type) {
        if (data == null || village == null) return REFUSED;
        // Slots store the legacy key's dimension and anchor.
        VillageLifeState.VillageKey key = village.legacyKey();
        int count = VillageBondService.historicalVillageCount(data);
        for (int index = 0; index < count; index++) {
            if (village.id().toString().equals(data.getTradeRouteString(
                    VillageBondService.villageKey(index, "canonical_id")))
                    && VillageBondService.matchesStoredDimension(data,
                    VillageBondService.villageKey(index, "dimension"), key.dimension())) {
                // A stored type of 0 means none was set. An existing type is never replaced.
                if (type != null && data.getTradeRouteInt(VillageBondService.villageKey(index, "type")) == 0)
                    data.setTradeRouteInt(VillageBondService.villageKey(index, "type"), type.ordinal() + 1);
                return new Establishment(true, index);
            }
        }
        // Refused at 1024 slots, whether or not the village is new elsewhere.
        if (count >= MAX_CONTACTS) return REFUSED;
        data.setTradeRouteString(VillageBondService.villageKey(count, "canonical_id"), village.id().toString());
        data.setTradeRouteString(VillageBondService.villageKey(count, "dimension"), key.dimension());
        data.setTradeRouteInt(VillageBondService.villageKey(count, "x"), key.anchorX());
        data.setTradeRouteInt(VillageBondService.villageKey(count, "z"), key.anchorZ());
        // The level is stored as the bond level id plus one; a new contact is KNOWN.
        data.setTradeRouteInt(VillageBondService.villageKey(count, "level"), VillageBondLevel.KNOWN.id() + 1);
        if (type != null) data.setTradeRouteInt(VillageBondService.villageKey(count, "type"), type.ordinal() + 1);
        // The count is raised only after the slot's fields are written.
        data.setTradeRouteInt(VillageBondService.COUNT, count + 1);
        ProtectedVillageIndex.protect(key);
        return new Establishment(true, count);
    }

    /** The contact in the slot, or null when the slot is out of range or holds no village id. */
    public static VillageContact read(PlayerQuestData data, int index) {
        if (data == null || index < 0 || index >= VillageBondService.historicalVillageCount(data)) return null;
        try {
            // The parsed id is not kept. Parsing only tests that the slot holds a valid id.
            UUID.fromString(data.getTradeRouteString(VillageBondService.villageKey(index, "canonical_id")));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
        int type = data.getTradeRouteInt(VillageBondService.villageKey(index, "type"));
        return new VillageContact(index,
                data.getTradeRouteInt(VillageBondService.villageKey(index, "x")),
                data.getTradeRouteInt(VillageBondService.villageKey(index, "z")),
                type >= 1 && type <= VillageBondType.values().length ? VillageBondType.values()[type - 1] : null);
    }

    public static boolean isContact(PlayerQuestData data, int index) {
        return read(data, index) != null;
    }
}
