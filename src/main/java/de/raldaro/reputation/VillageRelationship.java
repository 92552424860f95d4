/*
 * Turns a player's stored village bond progress and their personal relation to the kingdom that
 * owns a village into translatable display hints, and moves those hints over a network buffer. The
 * project method finds the village's stored slot by dimension and anchor coordinates, builds the
 * next-bond text from the bond level, checks kingdom ownership, and maps the relation to a
 * conflict code with optional repair text. The write and read methods must keep the same field
 * order.
 */
package de.raldaro.reputation;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.kingdom.KingdomRelations;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.shrine.VillageBondProgress;
import de.raldaro.shrine.VillageBondProgression;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.village.VillageLifeState;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/** Projection of village bond progress and personal kingdom conflict into display hints. */
public final class VillageRelationship {
    /**
     * Conflict is 0 (none or unknown), 1 (relation without distrust) or 2 (distrust); any other
     * value, including one decoded by read, throws.
     */
    public record Hints(boolean enabled, boolean available, int conflict, Component nextBond, Component repair) { public Hints { if (conflict < 0 || conflict > 2) throw new IllegalArgumentException("Invalid conflict status"); } }
    public static final Hints UNKNOWN = new Hints(true, false, 0, Component.empty(), Component.empty());
    private VillageRelationship() {}
    public static Component text(String key, Object... args) { return Component.translatable("screen.village-quest.relationship." + key, args); }
    public static Hints project(PlayerQuestData data, int index, VillageLifeState.VillageKey key, UUID actor, LivingKingdomsState state, boolean enabled) {
        // A caller's index is kept only if it is the first stored slot whose dimension and x/z
        // match the key; otherwise every later step treats the village as unavailable.
        if (index != exactIndex(data, key)) index = -1;
        VillageBondProgress progress = VillageBondProgression.snapshot(data, index);
        // Trusted bonds show the allied requests still needed, clamped at zero once completions
        // reach or exceed ALLIED_REQUESTS.
        Component next = index < 0 ? text("bond_unavailable") : switch (progress.level()) { case KNOWN -> progress.tradePathAvailable() ? text("bond_trade", progress.remainingRequestsToTrusted(), progress.remainingTradesToTrusted()) : text("bond_first", progress.remainingRequestsToTrusted()); case TRUSTED -> text("bond_allied", Math.max(0, VillageBondProgression.ALLIED_REQUESTS - progress.actualCompletions())); case ALLIED -> text("bond_max"); };
        var owner = state.byLegacy(key).orElse(null);
        String stored = index < 0 ? "" : data.getTradeRouteString(VillageBondService.villageKey(index, "canonical_id"));
        // The owner counts as verified when no canonical id is stored for the slot or the stored
        // id equals the owner's id.
        boolean verified = owner != null && (stored.isEmpty() || stored.equals(owner.id().toString()));
        KingdomRelations.Personal relation = verified ? state.relations().personal(actor, owner.id()) : null;
        int conflict = relation == null || !relation.available() ? 0 : (relation.distrust() ? 2 : 1);
        // Repair text appears only for distrust; a repair need of "none" shows the pending message
        // instead.
        Component repair = conflict != 2 ? Component.empty() : (relation.repairNeed().equals("none") ? text("conflict_pending") : text("conflict_repair", Component.translatable("text.village-quest.village_network.need." + relation.repairNeed())));
        // Available requires both a matched slot and writable social reputation.
        return new Hints(enabled, index >= 0 && data.socialReputation().writable(), conflict, next, repair);
    }
    /**
     * A blank stored dimension counts as the overworld.
     */
    public static int exactIndex(PlayerQuestData data, VillageLifeState.VillageKey key) { for (int i = 0; i < VillageBondService.historicalVillageCount(data); i++) { String dimension = data.getTradeRouteString(VillageBondService.villageKey(i, "dimension")); if (dimension.isBlank()) dimension = "minecraft:overworld"; if (dimension.equals(key.dimension()) && data.getTradeRouteInt(VillageBondService.villageKey(i, "x")) == key.anchorX() && data.getTradeRouteInt(VillageBondService.villageKey(i, "z")) == key.anchorZ()) return i; } return -1; }
    public static void write(RegistryFriendlyByteBuf buf, Hints hints) { buf.writeBoolean(hints.enabled()); buf.writeBoolean(hints.available()); buf.writeVarInt(hints.conflict()); ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, hints.nextBond()); ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, hints.repair()); }
    /**
     * Fields are read in the order write emits them.
     */
    public static Hints read(RegistryFriendlyByteBuf buf) { return new Hints(buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)); }
}
