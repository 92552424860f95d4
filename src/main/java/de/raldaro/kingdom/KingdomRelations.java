package de.raldaro.kingdom;

import de.raldaro.village.VillageNeed;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;

/** Bounded stable relationships between two discovered village identities. */
public final class KingdomRelations {
    private final LivingKingdomsState state;
    public record View(UUID left, UUID right, long revision, int deliveries, String cause, boolean aidRemembered, boolean loyaltyBroken, boolean loyaltyRepaired, boolean reconciliationRemembered) {}
    public record Personal(boolean available, boolean distrust, String repairNeed) {}
    private final Map<String, CompoundTag> pairs = new HashMap<>();
    private final Map<String, CompoundTag> attacks = new HashMap<>();
    private Tag retained = new CompoundTag();
    private boolean opaque;

    KingdomRelations(LivingKingdomsState state) { this.state = state; }

    public boolean readOnly() { return opaque || state.readOnly(); }

    public Personal personal(UUID actor, UUID village) {
        if (readOnly() || actor == null || village == null || state.village(village).isEmpty()) return new Personal(false, false, "none");
        var distrust = distrusts(actor, village);
        return new Personal(true, distrust, distrust ? attackRepairNeed(actor, village).map(VillageNeed::key).orElse("none") : "none");
    }
    public boolean distrusts(UUID actor, UUID village) {
        var row = actor == null || village == null ? null : attacks.get(actor + ":" + village);
        return !readOnly() && row != null && row.getIntOr("refusals", 0) >= 3;
    }
    boolean attackSeen(UUID actor, UUID village, UUID incident) {
        var row = actor == null || village == null ? null : attacks.get(actor + ":" + village);
        return readOnly() || row != null && row.get("seen") instanceof CompoundTag seen && seen.contains(incident.toString());
    }
    boolean refusedAttack(UUID actor, UUID village, UUID incident) { return attack(actor, village, incident, false); }
    boolean helpedAttack(UUID actor, UUID village, UUID incident) { return attack(actor, village, incident, true); }

    private int latestVillageReceipt(UUID actor, UUID village) {
        return pairs.values().stream().filter(t -> village.toString().equals(t.getStringOr("left", "")) || village.toString().equals(t.getStringOr("right", ""))).mapToInt(t -> t.get("receipts") instanceof CompoundTag r ? r.getIntOr(actor.toString(), 0) : 0).max().orElse(0);
    }
    boolean apologizeAttack(UUID actor, UUID village, VillageNeed need) {
        if (readOnly() || !distrusts(actor, village) || need == null) return false;
        var row = attacks.get(actor + ":" + village);
        // Repeated apologies keep the first need and baseline, so the baseline cannot be moved
        // forward.
        if (row.contains("repairNeed")) return true;
        // The baseline is the highest receipt this actor holds in any pair touching the village;
        // only a later delivery sequence can count as repair.
        row.putString("repairNeed", need.name()); row.putInt("repairBaseline", latestVillageReceipt(actor, village)); state.setDirty(); return true;
    }
    public List<VillageNeed> attackRepairNeeds(UUID actor) {
        if (readOnly() || actor == null) return List.of();
        // Only rows still at 3 refusals with a pending need are listed, ordered by village id,
        // duplicates removed and at most 3 returned.
        return attacks.values().stream().filter(row -> actor.toString().equals(row.getStringOr("actor", "")) && row.getIntOr("refusals", 0) == 3 && row.contains("repairNeed")).sorted(Comparator.comparing(row -> row.getStringOr("village", ""))).map(row -> VillageNeed.valueOf(row.getStringOr("repairNeed", ""))).distinct().limit(3).toList();
    }
    Optional<VillageNeed> attackRepairNeed(UUID actor, UUID village) {
        var row = actor == null || village == null ? null : attacks.get(actor + ":" + village);
        return readOnly() || row == null || !row.contains("repairNeed") ? Optional.empty() : Optional.of(VillageNeed.valueOf(row.getStringOr("repairNeed", "")));
    }
    boolean repairAttackFreight(UUID actor, UUID home, UUID destination, int sequence, Item item) {
        if (readOnly() || !distrusts(actor, destination) || item == null || !hasReceipt(home, destination, actor, sequence)) return false;
        var row = attacks.get(actor + ":" + destination);
        // A missing baseline defaults to Integer.MAX_VALUE so no sequence can pass without one.
        if (!row.contains("repairNeed") || sequence <= row.getIntOr("repairBaseline", Integer.MAX_VALUE) || !VillageNeed.valueOf(row.getStringOr("repairNeed", "")).matches(item)) return false;
        row.putInt("refusals", 0); row.putInt("repairDone", sequence); row.putString("repairHome", home.toString()); state.setDirty(); return true;
    }
    private boolean attack(UUID actor, UUID village, UUID incident, boolean help) {
        if (readOnly() || actor == null || village == null || incident == null || actor.equals(BuildingSessionPolicy.NONE) || incident.equals(BuildingSessionPolicy.NONE) || state.village(village).isEmpty()) return false;
        // New actor and village rows stop at 16384; existing rows can still be updated.
        var key = actor + ":" + village; var previous = attacks.get(key); if (previous == null && attacks.size() >= 16384) return false;
        // Works on copies and only puts the row back at the end, so an early rejection leaves the
        // stored row unchanged.
        var row = previous == null ? new CompoundTag() : previous.copy(); var seen = row.get("seen") instanceof CompoundTag stored ? stored.copy() : new CompoundTag();
        // Each incident counts once per actor and village; after 1024 recorded incidents further
        // ones are ignored.
        if (seen.contains(incident.toString()) || seen.size() >= 1024) return false;
        seen.putBoolean(incident.toString(), help); row.put("seen", seen); row.putString("actor", actor.toString()); row.putString("village", village.toString());
        // Any new incident, helpful or not, cancels a pending or finished apology so repair must
        // start again.
        for (var field : List.of("repairNeed", "repairBaseline", "repairDone", "repairHome")) row.remove(field);
        // Refusals saturate at 3, the distrust threshold; helping resets them to 0.
        row.putInt("refusals", help ? 0 : Math.min(3, row.getIntOr("refusals", 0) + 1)); row.putString("last", incident.toString()); row.putBoolean("helped", help); attacks.put(key, row); state.setDirty(); return true;
    }
    boolean hasReceipt(UUID a, UUID b, UUID actor, int sequence) {
        if (readOnly() || a == null || b == null || actor == null || sequence <= 0) return false;
        var tag = pairs.get(key(a, b)); return tag != null && tag.get("receipts") instanceof CompoundTag receipts && receipts.getIntOr(actor.toString(), 0) >= sequence;
    }
    int latestReceipt(UUID a, UUID b, UUID actor) {
        if (readOnly() || a == null || b == null || actor == null) return 0;
        var tag = pairs.get(key(a, b)); return tag == null || !(tag.get("receipts") instanceof CompoundTag receipts) ? 0 : receipts.getIntOr(actor.toString(), 0);
    }
    boolean aid(UUID a, UUID b, UUID actor, int sequence) {
        // An already recorded aid is reported as success without bumping the revision.
        if (!hasReceipt(a, b, actor, sequence)) return false; var tag = pairs.get(key(a, b)); if (tag.getBooleanOr("aid", false)) return true;
        if (tag.getLongOr("revision", 0L) == Long.MAX_VALUE) return false;
        tag.putBoolean("aid", true); tag.putString("cause", "aid"); tag.putLong("revision", tag.getLongOr("revision", 0L) + 1L); state.setDirty(); return true;
    }
    public boolean hasAid(UUID village) {
        return !readOnly() && village != null && pairs.values().stream().anyMatch(tag -> tag.getBooleanOr("aid", false) && (village.toString().equals(tag.getStringOr("left", "")) || village.toString().equals(tag.getStringOr("right", ""))));
    }
    /**
     * Orders the two ids so both argument orders reach the same pair row.
     */
    private static String key(UUID a, UUID b) { return a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a; }
    boolean canRemember(UUID a, UUID b) {
        if (readOnly() || a == null || b == null || a.equals(b) || state.village(a).isEmpty() || state.village(b).isEmpty()) return false;
        // A new pair is refused once 32768 exist; an existing pair only while its revision can
        // still be incremented.
        var old = pairs.get(key(a, b)); return old == null ? pairs.size() < 32768 : old.getLongOr("revision", 0L) < Long.MAX_VALUE;
    }
    boolean remember(UUID a, UUID b, UUID event, String cause) {
        if (!canRemember(a, b) || event == null || event.equals(BuildingSessionPolicy.NONE) || !Set.of("loyalty", "reconciliation").contains(cause)) return false;
        var tag = pairs.getOrDefault(key(a, b), new CompoundTag()).copy();
        tag.putString("left", (a.compareTo(b) < 0 ? a : b).toString()); tag.putString("right", (a.compareTo(b) < 0 ? b : a).toString());
        if (!tag.contains("receipts")) tag.put("receipts", new CompoundTag());
        if (!tag.contains("deliveries")) tag.putInt("deliveries", 0);
        tag.putString(cause + "Case", event.toString()); tag.putString("cause", cause); tag.putLong("revision", tag.getLongOr("revision", 0L) + 1L);
        pairs.put(key(a, b), tag); state.setDirty(); return true;
    }
    public Optional<View> between(UUID a, UUID b) {
        if (readOnly() || a == null || b == null) return Optional.empty(); var tag = pairs.get(key(a, b));
        // Loyalty counts as repaired only when the reconciliation case names the same event as the
        // loyalty case.
        return tag == null ? Optional.empty() : Optional.of(new View(UUID.fromString(tag.getStringOr("left", "")), UUID.fromString(tag.getStringOr("right", "")), tag.getLongOr("revision", 0L), tag.getIntOr("deliveries", 0), tag.getStringOr("cause", "delivery"), tag.getBooleanOr("aid", false), tag.contains("loyaltyCase"), tag.contains("loyaltyCase") && tag.getStringOr("loyaltyCase", "").equals(tag.getStringOr("reconciliationCase", "")), tag.contains("reconciliationCase")));
    }
    boolean delivered(UUID a, UUID b, UUID owner, UUID connection, int sequence) {
        if (readOnly() || a == null || b == null || a.equals(b) || owner == null || owner.equals(BuildingSessionPolicy.NONE) || connection == null || connection.equals(BuildingSessionPolicy.NONE) || sequence <= 0 || state.village(a).isEmpty() || state.village(b).isEmpty()) return false;
        var key = key(a, b); var old = pairs.get(key); if (old == null && pairs.size() >= 32768) return false;
        var tag = old == null ? new CompoundTag() : old.copy(); var receipts = tag.get("receipts") instanceof CompoundTag saved ? saved.copy() : new CompoundTag();
        // Receipt sequences per owner must strictly increase; a new owner is refused once a pair
        // holds 1024, and a saturated revision blocks the update.
        var source = owner.toString(); if (sequence <= receipts.getIntOr(source, 0) || !receipts.contains(source) && receipts.size() >= 1024
                || tag.getLongOr("revision", 0L) == Long.MAX_VALUE) return false;
        receipts.putInt(source, sequence); tag.put("receipts", receipts); tag.putString("left", (a.compareTo(b) < 0 ? a : b).toString());
        tag.putString("right", (a.compareTo(b) < 0 ? b : a).toString()); tag.putLong("revision", tag.getLongOr("revision", 0L) + 1);
        // The delivery count is capped at 1,000_000, the same bound load accepts.
        tag.putInt("deliveries", Math.min(1_000_000, tag.getIntOr("deliveries", 0) + 1)); tag.putString("cause", "delivery"); tag.putString("connection", connection.toString()); pairs.put(key, tag); state.setDirty(); return true;
    }

    void load(Tag payload) {
        if (payload == null) return; retained = payload.copy();
        // A payload that is not a schema 1 compound with a bounded pairs list is kept verbatim and
        // the whole instance turns read-only, so toNbt writes it back untouched instead of
        // dropping data this code cannot read.
        if (!(payload instanceof CompoundTag root) || !(root.get("schema") instanceof IntTag) || root.getIntOr("schema", 0) != 1 || !(root.get("pairs") instanceof ListTag rows) || rows.size() > 32_768) { opaque = true; return; }
        try {
            if (root.contains("attacks")) {
                if (!(root.get("attacks") instanceof ListTag history) || history.size() > 16_384) throw new IllegalArgumentException();
                for (var value : history) {
                    if (!(value instanceof CompoundTag row) || !(row.get("refusals") instanceof IntTag) || !(row.get("helped") instanceof ByteTag)
                            || !(row.get("seen") instanceof CompoundTag seen) || seen.isEmpty() || seen.size() > 1024) throw new IllegalArgumentException();
                    UUID actor = UUID.fromString(row.getStringOr("actor", "")), village = UUID.fromString(row.getStringOr("village", ""));
                    UUID last = UUID.fromString(row.getStringOr("last", ""));
                    if (actor.equals(BuildingSessionPolicy.NONE) || state.village(village).isEmpty() || row.getIntOr("refusals", -1) < 0 || row.getIntOr("refusals", -1) > 3
                            || !seen.contains(last.toString()) || row.getBooleanOr("helped", false) && row.getIntOr("refusals", 0) != 0 || seen.keySet().stream().filter(id -> !seen.getBooleanOr(id, false)).count() < row.getIntOr("refusals", 0)) throw new IllegalArgumentException();
                    for (var id : seen.keySet()) if (UUID.fromString(id).equals(BuildingSessionPolicy.NONE) || !(seen.get(id) instanceof ByteTag)) throw new IllegalArgumentException();
                     if (row.contains("repairNeed") != row.contains("repairBaseline") || row.contains("repairDone") != row.contains("repairHome")) throw new IllegalArgumentException();
                     // A pending repair need is only valid on a row that did not help and either
                     // sits at the maximum of 3 refusals or has already been completed.
                     if (row.contains("repairNeed")) { VillageNeed.valueOf(row.getStringOr("repairNeed", "")); if (!(row.get("repairNeed") instanceof StringTag) || !(row.get("repairBaseline") instanceof IntTag) || row.getIntOr("repairBaseline", -1) < 0 || row.getBooleanOr("helped", false) || !row.contains("repairDone") && row.getIntOr("refusals", 0) != 3) throw new IllegalArgumentException(); }
                     if (row.contains("repairDone") && (!(row.get("repairDone") instanceof IntTag) || !row.contains("repairNeed") || row.getIntOr("refusals", -1) != 0 || row.getIntOr("repairDone", 0) <= row.getIntOr("repairBaseline", 0))) throw new IllegalArgumentException();
                     if (seen.getBooleanOr(last.toString(), false) != row.getBooleanOr("helped", false) || attacks.putIfAbsent(actor + ":" + village, row.copy()) != null) throw new IllegalArgumentException();
                }
            }
            for (var row : rows) {
            if (!(row instanceof CompoundTag tag) || !(tag.get("revision") instanceof LongTag) || !(tag.get("deliveries") instanceof IntTag) || !(tag.get("receipts") instanceof CompoundTag receipts) || receipts.size() > 1024) throw new IllegalArgumentException();
            UUID a = UUID.fromString(tag.getStringOr("left", "")); UUID b = UUID.fromString(tag.getStringOr("right", ""));
            if (tag.contains("connection") && UUID.fromString(tag.getStringOr("connection", "")).equals(BuildingSessionPolicy.NONE)) throw new IllegalArgumentException();
            int deliveries = tag.getIntOr("deliveries", -1); String cause = tag.getStringOr("cause", "");
            // Left must sort strictly before right, matching key(); any delivery count needs a
            // connection and receipts, and delivery or aid causes need at least one delivery.
            if (a.compareTo(b) >= 0 || state.village(a).isEmpty() || state.village(b).isEmpty() || tag.getLongOr("revision", -1L) < 1L || deliveries < 0 || deliveries > 1_000_000 || deliveries > 0 && (!tag.contains("connection") || receipts.isEmpty()) || deliveries == 0 && !receipts.isEmpty() || !Set.of("delivery", "aid", "loyalty", "reconciliation").contains(cause)
                    || Set.of("delivery", "aid").contains(cause) && deliveries == 0 || Set.of("loyalty", "reconciliation").contains(cause) && !tag.contains(cause + "Case") || tag.contains("aid") && !(tag.get("aid") instanceof ByteTag) || tag.getStringOr("cause", "").equals("aid") && !tag.getBooleanOr("aid", false)) throw new IllegalArgumentException();
            for (var source : receipts.keySet()) if (UUID.fromString(source).equals(BuildingSessionPolicy.NONE) || !(receipts.get(source) instanceof IntTag) || receipts.getIntOr(source, 0) <= 0) throw new IllegalArgumentException();
            for (var field : List.of("loyaltyCase", "reconciliationCase")) if (tag.contains(field) && (!(tag.get(field) instanceof StringTag) || UUID.fromString(tag.getStringOr(field, "")).equals(BuildingSessionPolicy.NONE))) throw new IllegalArgumentException();
            if (pairs.putIfAbsent(key(a, b), tag.copy()) != null) throw new IllegalArgumentException();
            }
            // Runs after all pairs are loaded because a completed repair must still be backed by a
            // delivery receipt in the pair between repairHome and the attacked village.
            for (var row : attacks.values()) if (row.contains("repairDone") && !hasReceipt(UUID.fromString(row.getStringOr("repairHome", "")), UUID.fromString(row.getStringOr("village", "")), UUID.fromString(row.getStringOr("actor", "")), row.getIntOr("repairDone", 0))) throw new IllegalArgumentException();
        } catch (RuntimeException malformed) { opaque = true; pairs.clear(); attacks.clear(); }
    }
    Tag toNbt() {
        // Other keys of the retained root survive; only schema, pairs and attacks are rewritten,
        // sorted by key for a stable output.
        if (opaque) return retained.copy(); var root = retained instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
        root.putInt("schema", 1); ListTag rows = new ListTag(); pairs.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> rows.add(e.getValue().copy())); root.put("pairs", rows);
        ListTag history = new ListTag(); attacks.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> history.add(e.getValue().copy())); root.put("attacks", history); return root;
    }
}
