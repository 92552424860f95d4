/*
 * Records a player's committed trade with a villager as trust proof, stored in that player's quest
 * data under one village slot's key namespace. onCommittedTrade checks that player and merchant
 * are alive, close together, and in the same loaded, active village, and that reputation allows
 * it. It then finds the stored slot whose canonical id and dimension match and calls recordTrade.
 * recordTrade reads the slot's current proof through read, which strictly parses every
 * trust_trade_ key. It enforces unique trade ids, a total cap and at most two trades per merchant
 * per day, then writes the counters, the receipt, the merchant cycle and the recomputed level.
 */
package de.raldaro.shrine;

import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.KingdomVillageService;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.reputation.SocialReputationRules;
import de.raldaro.util.QuestCalendarService;
import de.raldaro.village.VillageLifeState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;

/** Records committed trades with a village's merchants as trust proof for that village. */
public final class VillageTradeTrustService {
    private VillageTradeTrustService() { }

    /**
     * Returns silently on any failed check. distSqr above 64 means the two are more than 8 blocks
     * apart, and creative or spectator players and baby merchants never count.
     */
    public static void onCommittedTrade(ServerLevel level, ServerPlayer player, Villager merchant, UUID tradeId) {
        if (level == null || player == null || merchant == null || tradeId == null
                || player.level() != level || merchant.level() != level || !player.isAlive()
                || player.isCreative() || player.isSpectator() || !merchant.isAlive()
                || merchant.isBaby()
                || player.blockPosition().distSqr(merchant.blockPosition()) > 64
                || !level.hasChunkAt(merchant.blockPosition())) return;

        // Both the merchant's and the player's positions must resolve to a village marker.
        ShadowsTradeRoadEncounterService.VillageMarker witnessed =
                ShadowsTradeRoadEncounterService.currentVillage(level, merchant.blockPosition());
        ShadowsTradeRoadEncounterService.VillageMarker visitor = ShadowsTradeRoadEncounterService.currentVillage(
                level, player.blockPosition());
        if (witnessed == null || visitor == null) return;
        String dimension = VillageBondService.dimensionKey(level);
        LivingKingdomsState ledger = LivingKingdomsState.get(level.getServer());
        VillageLifeState.VillageKey legacy = new VillageLifeState.VillageKey(
                dimension, witnessed.centerX(), witnessed.centerZ());
        Optional<LivingKingdomsState.VillageView> canonical = ledger.byLegacy(legacy);
        // Requires a canonical village for the merchant's marker, the same village for both
        // markers, and the merchant inside both the confirmed zones and the marker bounds. The
        // legacy village must also be ACTIVE.
        if (canonical.isEmpty()
                || !KingdomVillageService.sameVillage(ledger, dimension,
                witnessed.centerX(), witnessed.centerZ(), visitor.centerX(), visitor.centerZ())
                || !KingdomVillageService.withinConfirmedArea(
                KingdomVillageService.confirmedZones(level, witnessed), merchant.blockPosition())
                || merchant.blockPosition().getX() < witnessed.minX()
                || merchant.blockPosition().getX() > witnessed.maxX()
                || merchant.blockPosition().getZ() < witnessed.minZ()
                || merchant.blockPosition().getZ() > witnessed.maxZ()
                || VillageLifeState.get(level.getServer()).status(legacy)
                != VillageLifeState.Status.ACTIVE) return;
        PlayerQuestData data = VillageBondService.data(level, player.getUUID());
        // Trades count only when the NOTICE_ACCEPT reputation rule allows this player for this
        // village.
        if (!SocialReputationRules.decision(SocialReputationRules.ServiceKind.NOTICE_ACCEPT,
                data.socialReputation(), legacy).allowed()) return;
        UUID targetId = canonical.orElseThrow().id();
        boolean changed = false;
        // Uses the first slot whose canonical id and stored dimension match; if no slot matches,
        // nothing is recorded.
        for (int index = 0; index < VillageBondService.historicalVillageCount(data); index++) {
            if (targetId.toString().equals(data.getTradeRouteString(key(index, "canonical_id")))
                    && VillageBondService.matchesStoredDimension(data, key(index, "dimension"), dimension)) {
                changed = recordTrade(data, index, targetId, merchant.getUUID(), QuestCalendarService.currentDay(), tradeId);
                break;
            }
        }
        // Marks the shared quest state dirty only when a write took place.
        if (changed) QuestState.get(level.getServer()).setDirty();
    }

    /**
     * Returns 0 both when no proof exists and when the stored proof fails validation.
     */
    static int qualifiedTrades(PlayerQuestData data, int index) {
        Proof proof = read(data, index);
        return proof == null ? 0 : proof.total();
    }

    static boolean recordTrade(PlayerQuestData data, int index,
                               UUID villageId, UUID traderId, long day, UUID tradeId) {
        // The slot must exist, have at least one completion, and carry the same canonical id as
        // the trade's village.
        if (data == null || villageId == null || traderId == null
                || tradeId == null || day < 0 || index < 0
                || index >= VillageBondService.historicalVillageCount(data)
                || data.getTradeRouteInt(key(index, "completions")) < 1
                || !villageId.toString().equals(data.getTradeRouteString(key(index, "canonical_id")))) {
            return false;
        }
        Proof proof = read(data, index);
        // Rejects an invalid proof, a total already at MAX_TRADES, and a trade id that was already
        // recorded.
        if (proof == null || proof.total() >= VillageBondProgression.MAX_TRADES || proof.receipts().contains(tradeId)) return false;
        MerchantCycle villager = proof.merchants().get(traderId);
        // Works per merchant and calendar day. With cycle 5 and count 2, day 5 is rejected, day 4
        // is rejected, and day 6 is accepted with the count reset to 1. With cycle 5 and count 1,
        // day 5 raises the count to 2.
        if (villager != null && (day < villager.cycle()
                || day == villager.cycle() && villager.count() >= 2)) return false;
        int updatedVillagerCount = villager != null && day == villager.cycle()
                ? villager.count() + 1 : 1;
        data.setTradeRouteInt(key(index, "trust_trade_schema"), 1);
        data.setTradeRouteInt(key(index, "trust_trade_total"), proof.total() + 1);
        data.setTradeRouteString(key(index, "trust_trade_village"), villageId.toString());
        // The receipt index is the old total, so receipts stay at keys 0 to total-1, which is the
        // range read expects.
        data.setTradeRouteString(key(index, "trust_trade_receipt_" + proof.total()), tradeId.toString());
        // The day is stored as decimal text, which read requires to round-trip exactly.
        data.setTradeRouteString(key(index, "trust_trade_villager_" + traderId + "_cycle"), Long.toString(day));
        data.setTradeRouteInt(key(index, "trust_trade_villager_" + traderId + "_count"), updatedVillagerCount);
        // Runs after the trade fields are written, and stores the snapshot's level id plus one.
        data.setTradeRouteInt(key(index, "level"),
                VillageBondProgression.snapshot(data, index).level().id() + 1);
        return true;
    }

    /** Null fails closed; an entirely absent exact namespace is the canonical empty state. */
    private static Proof read(PlayerQuestData data, int index) {
        if (data == null || index < 0 || index >= VillageBondService.historicalVillageCount(data)) {
            return null;
        }
        String prefix = key(index, "trust_trade_");
        Map<String, Integer> ints = data.getTradeRouteIntState();
        Map<String, String> strings = data.getTradeRouteStringState();
        // Any int, string or flag key under this slot's trust_trade_ prefix counts as an existing
        // proof.
        boolean anyField = ints.keySet().stream().anyMatch(key -> key.startsWith(prefix))
                || strings.keySet().stream().anyMatch(key -> key.startsWith(prefix))
                || data.getTradeRouteFlags().stream().anyMatch(key -> key.startsWith(prefix));
        if (!anyField) return new Proof(0, Set.of(), Map.of());
        // A flag under the prefix is never valid, and the schema must be exactly 1.
        if (data.getTradeRouteFlags().stream().anyMatch(key -> key.startsWith(prefix))
                || data.getTradeRouteInt(key(index, "trust_trade_schema")) != 1) return null;
        int total = data.getTradeRouteInt(key(index, "trust_trade_total"));
        if (total < 1 || total > VillageBondProgression.MAX_TRADES) return null;
        String canonical = data.getTradeRouteString(key(index, "canonical_id"));
        // The canonical id must be in canonical UUID form and must equal the village recorded with
        // the proof.
        if (uuid(canonical) == null || !canonical.equals(
                data.getTradeRouteString(key(index, "trust_trade_village")))) return null;
        Set<String> expectedInts = new HashSet<>(Set.of(prefix + "schema", prefix + "total"));
        Set<String> expectedStrings = new HashSet<>(Set.of(prefix + "village"));
        Set<UUID> receipts = new HashSet<>();
        // Receipts 0 to total-1 must each hold a distinct, canonical UUID.
        for (int receipt = 0; receipt < total; receipt++) {
            String rawKey = prefix + "receipt_" + receipt;
            expectedStrings.add(rawKey);
            UUID tradeId = uuid(data.getTradeRouteString(rawKey));
            if (tradeId == null || !receipts.add(tradeId)) return null;
        }
        Map<UUID, MerchantCycle> villagers = new HashMap<>();
        int receiptCapacity = 0;
        for (Map.Entry<String, Integer> entry : ints.entrySet()) {
            String field = entry.getKey();
            // Takes the merchant UUID from keys shaped prefix + "villager_<uuid>_count".
            if (!field.startsWith(prefix + "villager_") || !field.endsWith("_count")) continue;
            UUID traderId = uuid(field.substring(
                    (prefix + "villager_").length(),
                    field.length() - "_count".length()));
            // Allows at most four merchants, since the size check runs before each insert, and
            // each count must be 1 or 2.
            if (traderId == null || villagers.size() >= 4 || entry.getValue() < 1 || entry.getValue() > 2) return null;
            String cycleKey = prefix + "villager_" + traderId + "_cycle";
            long cycle;
            try {
                cycle = Long.parseLong(data.getTradeRouteString(cycleKey));
            } catch (NumberFormatException malformed) {
                return null;
            }
            // Rejects non-canonical numbers such as "+5" or "05", which parse but do not match
            // Long.toString.
            if (cycle < 0 || !Long.toString(cycle).equals(data.getTradeRouteString(cycleKey))) return null;
            villagers.put(traderId, new MerchantCycle(cycle, entry.getValue()));
            receiptCapacity += entry.getValue();
            expectedInts.add(field);
            expectedStrings.add(cycleKey);
        }
        // Counts may not add up to more than total: with total 3, counts 2 and 2 give 4 and fail.
        // Any unexpected int or string key under the prefix also rejects the proof.
        if (villagers.isEmpty() || receiptCapacity > total || villagers.size() > total
                || ints.keySet().stream().anyMatch(key -> key.startsWith(prefix) && !expectedInts.contains(key))
                || strings.keySet().stream().anyMatch(key -> key.startsWith(prefix) && !expectedStrings.contains(key))) {
            return null;
        }
        return new Proof(total, receipts, villagers);
    }

    /**
     * Accepts only text that survives a round trip, so uppercase hex or shortened groups give
     * null.
     */
    private static UUID uuid(String value) {
        try {
            UUID id = UUID.fromString(value);
            return id.toString().equals(value) ? id : null;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private static String key(int index, String field) {
        return VillageBondService.villageKey(index, field);
    }

    /**
     * The day of a merchant's latest counted trades and how many trades were counted on that day.
     */
    private record MerchantCycle(long cycle, int count) { }
    /**
     * The validated total, the set of recorded trade ids and the per-merchant cycles.
     */
    private record Proof(int total, Set<UUID> receipts, Map<UUID, MerchantCycle> merchants) { }
}
