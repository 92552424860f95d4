/*
 * Keeps one NBT record per village with its recognition level (0 to 5), a revision counter and the
 * actor who completed each milestone. complete moves a village up one level at a time. It does so
 * only when the caller's revisions match and the supplied evidence covers requirements(milestone),
 * and it then marks the shared state dirty. load checks saved data all-or-nothing: one bad row
 * makes the store opaque, so it reports read-only and toNbt writes the raw tag back unchanged.
 */
package de.raldaro.kingdom;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;

/** Per-village recognition levels earned by completing recognition projects. */
public final class KingdomRecognition {
  private final LivingKingdomsState state;

  /**
   * Facts a milestone can require; KingdomRecognitionService turns BuildingScanner role names into
   * constants via valueOf, so those names must stay here.
   */
  public enum Evidence {
    COUNCIL, INN, MARKET, STOREHOUSE, VOICES, TRADE, FREIGHT, TWO_STANDS,
    THREE_STANDS, FOUR_STANDS, FIVE_STANDS, ACTIVE_VISIT, ROUTE_AGREEMENT, MEETING,
    AID, TWO_PAIRS, WORKSITE, POPULATION
  }

  private final Map<UUID, CompoundTag> records = new HashMap<>();
  /**
   * Raw tag from the last load, kept so unreadable data is written back as-is and unknown keys in
   * a readable root survive toNbt.
   */
  private Tag retained = new CompoundTag();
  /**
   * Set when load rejects the data; after that, levels and revisions read as 0 and complete
   * refuses.
   */
  private boolean opaque;

  KingdomRecognition(LivingKingdomsState state) { this.state = state; }
  public boolean readOnly() { return opaque || state.readOnly(); }
  /**
   * Unknown villages and read-only state both read as level 0, the starting milestone.
   */
  public int level(UUID village) { return readOnly() || state.village(village).isEmpty() ? 0 : records.getOrDefault(village, new CompoundTag()).getIntOr("level", 0); }
  public long revision(UUID village) { return readOnly() ? 0L : records.getOrDefault(village, new CompoundTag()).getLongOr("revision", 0L); }
  /**
   * Never below 1, so a level-0 village still gets capacity 1.
   */
  public int capacity(UUID village) { return Math.max(1, level(village)); }

  /**
   * Milestone n is the step from level n to n+1; values outside 0 to 4 give an empty set, so a
   * level-5 village has nothing missing.
   */
  public static Set<Evidence> requirements(int milestone) {
    return switch (milestone) {
      case 0 -> Set.of(Evidence.POPULATION, Evidence.COUNCIL, Evidence.INN, Evidence.MARKET, Evidence.STOREHOUSE, Evidence.VOICES, Evidence.TRADE, Evidence.FREIGHT);
      case 1 -> Set.of(Evidence.COUNCIL, Evidence.INN, Evidence.MARKET, Evidence.STOREHOUSE, Evidence.TRADE, Evidence.FREIGHT, Evidence.TWO_STANDS, Evidence.ACTIVE_VISIT);
      case 2 -> Set.of(Evidence.COUNCIL, Evidence.THREE_STANDS, Evidence.ROUTE_AGREEMENT, Evidence.MEETING);
      case 3 -> Set.of(Evidence.COUNCIL, Evidence.FOUR_STANDS, Evidence.AID);
      case 4 -> Set.of(Evidence.COUNCIL, Evidence.INN, Evidence.MARKET, Evidence.STOREHOUSE, Evidence.FIVE_STANDS, Evidence.TWO_PAIRS, Evidence.WORKSITE);
      default -> Set.of();
    };
  }

  boolean complete(UUID actor, UUID village, long villageRevision, long expectedRevision, int milestone,
                   Set<Evidence> facts) {
    // Optimistic check: the caller must pass the current village revision and recognition
    // revision, and the village must be exactly at milestone, so stale or repeated requests fail
    // instead of skipping a level. Long.MAX_VALUE is refused so revision + 1 cannot overflow, and
    // new villages are refused once 16384 records exist.
    if (readOnly() || milestone < 0 || milestone > 4 || facts == null
        || !state.canManageVillage(actor, village) || state.village(village).filter(v -> v.revision() == villageRevision).isEmpty()
        || level(village) != milestone || revision(village) != expectedRevision
        || expectedRevision == Long.MAX_VALUE || !facts.containsAll(requirements(milestone))
        || records.size() >= 16384 && !records.containsKey(village)) return false;
    // Works on a copy so a record is replaced whole; example: milestone 0 with expected revision 0
    // stores level 1, revision 1 and actor0.
    CompoundTag out = records.getOrDefault(village, new CompoundTag()).copy();
    out.putString("village", village.toString());
    out.putInt("level", milestone + 1);
    out.putLong("revision", expectedRevision + 1L);
    out.putString("actor" + milestone, actor.toString());
    records.put(village, out);
    state.setDirty();
    return true;
  }

  void load(Tag raw) {
    if (raw == null) return;
    retained = raw.copy();
    // Only schema 1 with a villages list of at most 16384 rows is read; anything else keeps the
    // raw tag and goes opaque.
    if (!(raw instanceof CompoundTag root) || !(root.get("schema") instanceof IntTag) || root.getIntOr("schema", 0) != 1
        || !(root.get("villages") instanceof ListTag rows) || rows.size() > 16_384) { opaque = true; return; }
    try {
      for (Tag item : rows) {
        if (!(item instanceof CompoundTag data) || !(data.get("level") instanceof IntTag)
            || !(data.get("revision") instanceof LongTag)) throw new IllegalArgumentException();
        UUID id = UUID.fromString(data.getStringOr("village", ""));
        int level = data.getIntOr("level", 0);
        long revision = data.getLongOr("revision", -1L);
        // Level and revision rise together from 0, so a revision below its level is rejected. So
        // are a level outside 1 to 5, an unknown village and a duplicate row.
        if (state.village(id).isEmpty() || level < 1 || level > 5 || revision < level || records.containsKey(id)) throw new IllegalArgumentException();
        // Each completed milestone n needs an actorn entry that parses as a UUID other than
        // BuildingSessionPolicy.NONE; an empty string fails to parse and rejects the row.
        for (int n = 0; n < level; n++) {
          if (UUID.fromString(data.getStringOr("actor" + n, "")).equals(BuildingSessionPolicy.NONE)) throw new IllegalArgumentException();
        }
        records.put(id, data.copy());
      }
    } catch (RuntimeException ignored) { records.clear(); opaque = true; }
  }

  Tag toNbt() {
    if (opaque) return retained.copy();
    // Rows are sorted by village UUID so the output does not follow HashMap order.
    CompoundTag root = retained instanceof CompoundTag old ? old.copy() : new CompoundTag();
    root.putInt("schema", 1);
    ListTag rows = new ListTag();
    records.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> rows.add(e.getValue().copy()));
    root.put("villages", rows);
    return root;
  }
}
