/*
 * Tracks the named residents of each village slot (a role plus an index) and the one world body
 * each may hold, and saves them to NBT. A person moves through presence states: reserve returns a
 * Ticket and makes the person PENDING, commit or markLoaded makes them PRESENT, and unloaded,
 * died, dismiss, abort and the absence timer drop them back. Every saved change goes through
 * changed, which bumps the person's revision. Revision-checked calls must pass the current
 * revision, and body calls the current generation and body, so stale callers fail. Records that
 * fail validation on load are kept verbatim and block their id, village and body.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.NpcNames;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class KingdomPersonRegistry {

    /**
     * Counts bodies in both the loaded and pending sets; reserve and markLoaded refuse a new body
     * once 32 are held.
     */
    public static final int BODY_LIMIT = 32;
    /**
     * Cap on live plus quarantined records, checked in ensure and against the saved list size in
     * load.
     */
    private static final int MAX_PEOPLE = 131_072;
    /**
     * The returnTicks a dead person must gather before turning DORMANT; also the highest value
     * accepted on load.
     */
    private static final long RETURN_DAY = 24_000L;
    /**
     * The absentTicks after which observeAbsent releases an unseen body.
     */
    private static final long ABSENCE_GRACE = 600L;
    /**
     * A gap between observations larger than this adds no ticks, so a long pause is not counted as
     * elapsed time.
     */
    private static final long MAX_GAP = 100L;

    /**
     * Each role names the building role whose official anchor reserve looks up when spawning a
     * body.
     */
    public enum Role { LEADER(BuildingScanner.Role.COUNCIL), INNKEEPER(BuildingScanner.Role.INN), STOREKEEPER(BuildingScanner.Role.STOREHOUSE), MARKET_TRADER(BuildingScanner.Role.MARKET);
        public final BuildingScanner.Role anchor; Role(BuildingScanner.Role anchor) { this.anchor = anchor; } }
    public enum Presence { DORMANT, PENDING, PRESENT, DEAD, VISITING }
    /**
     * Snapshot handed to callers; its revision and generation are what the mutating methods expect
     * back.
     */
    public record View(UUID id, UUID village, Role role, int slot, long revision, long generation, UUID body,
            BlockPos position, long appearanceSeed, String name, boolean mayor, Presence presence, long returnTicks, UUID visit) {
        /**
         * Innkeeper slots 1 to 4 are tavern guests 0 to 3; slot 0 and other roles give -1.
         */
        public int guest() { return role == Role.INNKEEPER && slot > 0 ? slot - 1 : -1; }
        public Component displayName() { return guest() < 0 ? Component.literal(name) : NpcNames.guest(NpcNames.GUESTS.get(guest())); }
        /**
         * Seed bits split as bit 0 for sex, the bits from 1 for a variant 0..2, and the bits from
         * 3 for a personality 0..3. For example, seed 13 (binary 1101) is female, with variant 6
         * mod 3 = 0 and personality 1 mod 4 = 1.
         */
        public boolean female() { return (appearanceSeed & 1L) != 0L; }
        public int variant() { return Math.floorMod(appearanceSeed >>> 1, 3); }
        public int personality() { return Math.floorMod(appearanceSeed >>> 3, 4); }
    }
    /**
     * Returned by reserve; commit, abort and arrival act only while the person, generation and
     * body all still match.
     */
    public record Ticket(UUID person, long generation, UUID body) {}
    /**
     * Key of a staff position; one village, role and index map to at most one person id.
     */
    private record Slot(UUID village, Role role, int index) {}

    private final LivingKingdomsState state;
    /**
     * people maps person id to record, slots maps slot to person id, and bodies maps body UUID to
     * person id.
     */
    private final Map<UUID, Person> people = new HashMap<>();
    private final Map<Slot, UUID> slots = new HashMap<>();
    private final Map<UUID, UUID> bodies = new HashMap<>();
    /**
     * Bodies confirmed in the world (loaded) or reserved but unconfirmed (pending); neither set is
     * saved, so after load no body is counted as loaded.
     */
    private final Set<UUID> loaded = new HashSet<>(), pending = new HashSet<>();
    /**
     * Filled only by quarantine; any person matching one of these is hidden and cannot be changed.
     */
    private final Set<UUID> reservedIds = new HashSet<>(), reservedVillages = new HashSet<>(), reservedBodies = new HashSet<>();
    private final List<CompoundTag> quarantined = new ArrayList<>();
    /**
     * Raw payload from load, written back unchanged when readOnly and otherwise used as the base
     * root so unknown keys survive.
     */
    private Tag retained = new CompoundTag();
    private boolean readOnly;
    private final KingdomBedRegistry beds;

    KingdomPersonRegistry(LivingKingdomsState state) { this.state = state; beds = new KingdomBedRegistry(state, this); }
    public KingdomBedRegistry beds() { return beds; }
    /**
     * True if this registry's own flag was set by a malformed load, or if the whole state is
     * read-only.
     */
    public boolean readOnly() { return readOnly || state.readOnly(); }
    public int loadedBodies() { return loaded.size() + pending.size(); }
    /**
     * Maps each loaded body back to its person; blocked drops entries whose person is gone.
     */
    public List<View> loadedPeople() { return loaded.stream().map(bodies::get).map(people::get).filter(p -> !blocked(p)).map(Person::view).toList(); }
    public Optional<View> staff(UUID village, Role role) { return Optional.ofNullable(slots.get(new Slot(village, role, 0))).flatMap(this::person); }
    /**
     * Guest 0..3 lives in innkeeper slot guest+1; any other guest number returns empty.
     */
    public Optional<View> staffGuest(UUID village, int guest) { return guest >= 0 && guest <= 3 ? Optional.ofNullable(slots.get(new Slot(village, Role.INNKEEPER, guest + 1))).flatMap(this::person) : Optional.empty(); }

    // A person is hidden when missing, exhausted, read-only, or tied to a quarantined record.
    private boolean blocked(Person p) { return p == null || p.revision == Long.MAX_VALUE || readOnly() || reservedIds.contains(p.id) || reservedVillages.contains(p.slot.village) || p.body != null && reservedBodies.contains(p.body) || state.village(p.slot.village).isEmpty(); }
    public Optional<View> person(UUID id) { Person p = people.get(id); return blocked(p) ? Optional.empty() : Optional.of(p.view()); }
    /**
     * Sorted by id so callers see a stable order whatever the HashMap iteration order.
     */
    public List<View> visitors(UUID village) { return people.values().stream().filter(p -> !blocked(p) && village.equals(p.visit)).map(Person::view).sorted(Comparator.comparing(View::id)).toList(); }

    /**
     * Returns the slot's existing person, or creates one the first time the slot is asked for.
     */
    public Optional<View> ensure(UUID village, Role role, int slot) {
        if (readOnly() || village == null || role == null || !validSlot(role, slot) || state.village(village).isEmpty() || reservedVillages.contains(village)) return Optional.empty();
        Slot key = new Slot(village, role, slot); UUID existing = slots.get(key); if (existing != null) return person(existing);
        // The id is a name-based UUID of village, role and slot, so a slot gets the same id across
        // saves; if a quarantined record holds that id, the slot stays empty.
        UUID id = UUID.nameUUIDFromBytes(("village-quest:person/" + village + "/" + role + "/" + slot).getBytes(StandardCharsets.UTF_8));
        if (reservedIds.contains(id) || people.containsKey(id) || people.size() + quarantined.size() >= MAX_PEOPLE) return Optional.empty();
        // A new person starts DORMANT at revision 0 and generation 0, at the village's arrival
        // position.
        Person person = new Person(id, key, state.village(village).orElseThrow().arrival());
        people.put(id, person); slots.put(key, id); state.setDirty(); return Optional.of(person.view());
    }
    /**
     * Only a leader can become mayor; promoting an existing mayor succeeds without bumping the
     * revision.
     */
    public boolean promote(UUID id, long revision) { Person p=people.get(id); if(!mutable(p,revision)||p.slot.role!=Role.LEADER) return false; if(!p.mayor){p.mayor=true;changed(p);} return true; }

    /**
     * Binds a new body to a dormant or visiting person. The revision is bumped, so the caller
     * needs a fresh View before its next revision-checked call.
     */
    public Optional<Ticket> reserve(UUID id, long revision, UUID body, BlockPos position, long now) {
        // An innkeeper guest may spawn only while the tavern's active guest is its own index, and
        // generation must leave room for the increment below.
        Person p = people.get(id); if (!mutable(p, revision) || body == null || body.equals(BuildingSessionPolicy.NONE) || !validPosition(position)
                || p.presence != Presence.DORMANT && p.presence != Presence.VISITING || p.body != null
                || p.slot.role == Role.INNKEEPER && p.slot.index > 0 && state.tavernGuests().active(p.slot.village) != p.slot.index - 1
                || p.generation == Long.MAX_VALUE || bodies.containsKey(body) || reservedBodies.contains(body) || loadedBodies() >= BODY_LIMIT) return Optional.empty();
        // While visiting, the anchor is looked up in the destination village, and the position
        // must be walkable in that anchor's report.
        var anchor = state.anchors().official(p.visit == null ? p.slot.village : p.visit, p.slot.role.anchor);
        if (anchor.isEmpty() || !state.anchors().maySpawn(anchor.get().id(), now) || state.anchors().report(anchor.get().id()).filter(r -> r.walkable().contains(position)).isEmpty())
            return Optional.empty();
        // Market traders must spawn exactly at the market-day appearance place for this id and
        // time.
        if (p.slot.role == Role.MARKET_TRADER && state.marketDays().appearancePlace(p.visit == null ? p.slot.village : p.visit, id, now)
                .filter(v -> v.position().equals(position)).isEmpty()) return Optional.empty();
        // A visitor stays VISITING; a person at home becomes PENDING until commit or markLoaded.
        p.body = body; p.position = position.immutable(); p.generation++; p.presence = p.visit == null ? Presence.PENDING : Presence.VISITING; p.lastObserved = -1; p.absentTicks = 0;
        bodies.put(body, id); pending.add(body); changed(p); return Optional.of(new Ticket(id, p.generation, body));
    }

    /**
     * Repeated commits on a loaded visitor or a PRESENT person return true without another
     * revision bump.
     */
    public boolean commit(Ticket t) {
        Person p = matching(t.person, t.generation, t.body); if (p == null) return false;
        // A visitor keeps its VISITING presence; only its body moves from pending to loaded.
        if (p.presence == Presence.VISITING && pending.remove(t.body)) { loaded.add(t.body); changed(p); return true; }
        if (p.presence == Presence.VISITING && loaded.contains(t.body)) return true;
        if (p.presence == Presence.PRESENT) return true;
        if (p.presence != Presence.PENDING) return false;
        p.presence = Presence.PRESENT; pending.remove(t.body); loaded.add(t.body); changed(p); return true;
    }

    /**
     * Undoes an unconfirmed reservation. A visitor is recognised by its body still being pending,
     * since its presence never became PENDING.
     */
    public boolean abort(Ticket t) {
        Person p = matching(t.person, t.generation, t.body); if (p == null || p.presence != Presence.PENDING && !pending.contains(t.body)) return false;
        clearBody(p); p.presence = p.visit == null ? Presence.DORMANT : Presence.VISITING; changed(p); return true;
    }
    /**
     * Confirms a body seen in the world; a body not yet tracked counts as new and needs a free
     * place under BODY_LIMIT.
     */
    public boolean markLoaded(UUID id, long generation, UUID body) {
        Person p = matching(id, generation, body); if (p == null || p.presence == Presence.DEAD || !loaded.contains(body) && !pending.contains(body) && loadedBodies() >= BODY_LIMIT) return false;
        pending.remove(body); loaded.add(body); p.lastObserved = -1; p.absentTicks = 0;
        // A visiting or already present person keeps its presence, so there is no revision bump
        // and no dirty mark.
        if ((p.presence == Presence.DORMANT || p.presence == Presence.PENDING)) { p.presence = Presence.PRESENT; changed(p); } return true;
    }
    public boolean available(UUID id, long generation, UUID body) { Person p=matching(id,generation,body); return p!=null&&loaded.contains(body)&&(p.presence==Presence.PRESENT||p.presence==Presence.VISITING); }
    /**
     * Succeeds once per person, because arrivalNoted is saved and nothing here clears it.
     */
    public boolean arrival(Ticket t) { Person p=matching(t.person,t.generation,t.body); if(p==null||p.arrivalNoted||!available(t.person,t.generation,t.body))return false; p.arrivalNoted=true;changed(p);return true; }
    /**
     * Keeps the body linked so the same ticket can reload it; observeAbsent releases it later if
     * it stays gone.
     */
    public boolean unloaded(UUID id, long generation, UUID body, BlockPos position) {
        Person p = matching(id, generation, body); if (p == null || !validPosition(position)) return false;
        loaded.remove(body); pending.remove(body); p.position = position.immutable(); p.lastObserved = -1; if (p.presence != Presence.VISITING) p.presence = Presence.DORMANT; changed(p); return true;
    }
    /**
     * Innkeeper guests go straight back to DORMANT. Everyone else becomes DEAD with returnTicks at
     * zero, so observeActive starts the countdown afresh, and any visit ends.
     */
    public boolean died(UUID id, long generation, UUID body) { Person p=matching(id,generation,body); if(p==null)return false; clearBody(p); p.presence=p.slot.role==Role.INNKEEPER&&p.slot.index>0?Presence.DORMANT:Presence.DEAD; p.returnTicks=0; p.visit=null; p.lastObserved=-1; changed(p); return true; }
    /**
     * Visitors are refused here; they leave through endVisit or pauseVisit.
     */
    public boolean dismiss(UUID id, long generation, UUID body) { Person p=matching(id,generation,body); if(p==null||p.presence==Presence.VISITING)return false; clearBody(p); p.presence=Presence.DORMANT; p.returnTicks=0; changed(p); return true; }
    /**
     * Drops the visitor's body but keeps the visit, so a later reserve can spawn it at the
     * destination.
     */
    boolean pauseVisit(UUID id, long generation, UUID body) {
        Person p = matching(id, generation, body); if (p == null || p.presence != Presence.VISITING) return false; clearBody(p); changed(p); return true;
    }

    // Dead people count down a day of observed ticks before they may return.
    public void observeActive(UUID id, long tick, boolean confirmedLoaded) {
        Person p=people.get(id); if(blocked(p)||tick<0||p.revision==Long.MAX_VALUE)return; if(!confirmedLoaded){p.lastObserved=-1;return;}
        // If last seen at 1000, tick 1050 gives 50, while tick 1200 is a 200 gap above MAX_GAP and
        // gives 0. A first sample or a tick that went backwards also gives 0.
        long delta=p.lastObserved>=0&&tick>=p.lastObserved&&tick-p.lastObserved<=MAX_GAP?tick-p.lastObserved:0; p.lastObserved=tick;
        // Countdown progress only marks the state dirty. Reaching 24,000 (for example 23,980 plus
        // 50, capped) bumps the revision and turns DEAD into DORMANT.
        if(p.presence==Presence.DEAD&&delta>0){p.returnTicks=Math.min(RETURN_DAY,p.returnTicks+delta);if(p.returnTicks==RETURN_DAY){p.presence=Presence.DORMANT;changed(p);}else state.setDirty();}
    }

    // A body missing for the grace period is released.
    public void observeAbsent(UUID id, long tick, boolean confirmedAbsent) {
        // Only bodies that are linked but not loaded gather absence; dead people are skipped.
        Person p=people.get(id); if(blocked(p)||p.body==null||loaded.contains(p.body)||p.presence==Presence.DEAD||tick<0)return; if(!confirmedAbsent){p.lastObserved=-1;return;}
        // Uses the same delta rule as observeActive; absentTicks is not saved, so the count
        // restarts after a reload.
        long delta=p.lastObserved>=0&&tick>=p.lastObserved&&tick-p.lastObserved<=MAX_GAP?tick-p.lastObserved:0; p.lastObserved=tick; p.absentTicks=Math.min(ABSENCE_GRACE,p.absentTicks+delta);
        // After 600 counted ticks, for example six steps of 100, the body is released.
        if(p.absentTicks==ABSENCE_GRACE&&p.revision<Long.MAX_VALUE){clearBody(p);p.presence=p.visit==null?Presence.DORMANT:Presence.VISITING;changed(p);}
    }

    /**
     * This public entry lets only leaders visit; market traders go through depart.
     */
    public boolean beginVisit(UUID id, long revision, UUID destination) { return beginVisit(id, revision, destination, false); }

    private boolean beginVisit(UUID id, long revision, UUID destination, boolean market) {
        Person p = people.get(id);
        // The destination must exist, differ from home and be in home's dimension.
        if (!mutable(p, revision) || (p.slot.role != Role.LEADER && (!market || p.slot.role != Role.MARKET_TRADER))
                || p.presence != Presence.PRESENT && p.presence != Presence.DORMANT || destination == null || destination.equals(p.slot.village)
                || state.village(destination).isEmpty() || !state.village(destination).orElseThrow().legacyKey().dimension().equals(state.village(p.slot.village).orElseThrow().legacyKey().dimension()))
            return false;
        // A present leader keeps its body, which stays loaded during the visit.
        p.visit = destination; p.presence = Presence.VISITING; changed(p); return true;
    }
    boolean depart(UUID id, long revision, UUID destination) {
        // beginVisit and the line below each bump the revision, so this guard keeps the result at
        // most Long.MAX_VALUE - 1, the largest value mutable still accepts.
        if (revision >= Long.MAX_VALUE - 2 || !beginVisit(id, revision, destination, true)) return false;
        Person person = people.get(id); clearBody(person); changed(person); return true;
    }
    /**
     * With returnedBody the body is kept, and the person is PRESENT only if it is loaded;
     * otherwise the body is released and the person goes DORMANT.
     */
    public boolean endVisit(UUID id, long revision, boolean returnedBody) { Person p=people.get(id); if(!mutable(p,revision)||p.presence!=Presence.VISITING)return false; p.visit=null; if(!returnedBody)clearBody(p); p.presence=p.body!=null&&loaded.contains(p.body)?Presence.PRESENT:Presence.DORMANT; changed(p); return true; }
    /**
     * Returns null when a newer reserve has changed the generation or the body has been cleared.
     */
    private Person matching(UUID id, long generation, UUID body) { Person p=people.get(id); return blocked(p)||body==null||!body.equals(p.body)||generation!=p.generation?null:p; }
    /**
     * Long.MAX_VALUE marks an exhausted revision, so no further change is allowed once it is
     * reached.
     */
    private boolean mutable(Person p, long revision) { return !blocked(p) && revision == p.revision && revision < Long.MAX_VALUE; }
    /**
     * Every saved change passes here, so an older View's revision stops matching.
     */
    private void changed(Person p){p.revision++; state.setDirty();}
    /**
     * Also frees any bed the person holds and resets absence tracking.
     */
    private void clearBody(Person p){beds.releasePerson(p.id); if(p.body!=null){bodies.remove(p.body);loaded.remove(p.body);pending.remove(p.body);}p.body=null;p.absentTicks=0;p.lastObserved=-1;}
    /**
     * Market traders and innkeepers have slots 0..4, other roles only 0. The long casts stop
     * Math.abs(Integer.MIN_VALUE) from staying negative, so a missing coordinate that defaults to
     * Integer.MIN_VALUE fails.
     */
    private static boolean validSlot(Role role,int slot){return slot>=0&&slot<(role==Role.MARKET_TRADER||role==Role.INNKEEPER?5:1);} private static boolean validPosition(BlockPos p){return p!=null&&Math.abs((long)p.getX())<=30_000_000&&Math.abs((long)p.getZ())<=30_000_000&&Math.abs((long)p.getY())<=4096;}

    // Invalid records are quarantined and kept verbatim; a malformed structure makes the registry read-only.
    void load(Tag payload) {
        // A null payload leaves the registry empty and writable; a wrong schema, a missing list or
        // an oversized list sets the read-only flag.
        if (payload == null) return; retained=payload.copy(); if (!(payload instanceof CompoundTag root) || root.getIntOr("schema",0)!=1 || !(root.get("records") instanceof ListTag list) || list.size()>MAX_PEOPLE) {readOnly=true; return;}
        for(Tag tag:list){
            // A non-compound entry stops loading here, before beds are loaded.
            if(!(tag instanceof CompoundTag p)){readOnly=true; return;}
            // A missing or unparseable id, village, role or presence throws
            // IllegalArgumentException and quarantines the record. The first record for an id,
            // slot or body wins, and later duplicates are quarantined. A body needs a generation
            // above 0, and dead people may hold none. PRESENT and PENDING need a body, and visit
            // is set exactly when VISITING. Only leaders and market traders may visit, within one
            // dimension.
            try{UUID id=UUID.fromString(p.getStringOr("id","")),village=UUID.fromString(p.getStringOr("village","")); Role role=Role.valueOf(p.getStringOr("role","")); int slot=p.getIntOr("slot",-1); if(id.equals(BuildingSessionPolicy.NONE)||!validSlot(role,slot)||state.village(village).isEmpty())throw new IllegalArgumentException("Invalid identity"); Person person=new Person(id,new Slot(village,role,slot),new BlockPos(p.getIntOr("x",Integer.MIN_VALUE),p.getIntOr("y",Integer.MIN_VALUE),p.getIntOr("z",Integer.MIN_VALUE))); person.retained=p.copy(); person.seed=p.getLongOr("seed",person.seed); person.name=p.getStringOr("name",person.name); person.revision=p.getLongOr("revision",-1); person.generation=p.getLongOr("generation",-1); person.presence=Presence.valueOf(p.getStringOr("presence","")); person.mayor=p.getBooleanOr("mayor",false); person.arrivalNoted=p.getBooleanOr("arrivalNoted",false); person.returnTicks=p.getLongOr("returnTicks",0); person.body=optionalId(p,"body"); person.visit=optionalId(p,"visit"); if(!validPosition(person.position)||person.revision<0||person.generation<0||person.returnTicks<0||person.returnTicks>RETURN_DAY||person.name.isBlank()||person.name.codePointCount(0,person.name.length())>48||person.name.codePoints().anyMatch(Character::isISOControl)||people.containsKey(id)||slots.containsKey(person.slot)||person.body!=null&&(person.generation==0||bodies.containsKey(person.body))||person.presence==Presence.DEAD&&person.body!=null||person.mayor&&role!=Role.LEADER||(person.presence==Presence.VISITING)!=(person.visit!=null)||(person.presence==Presence.PRESENT||person.presence==Presence.PENDING)&&person.body==null||person.visit!=null&&((person.slot.role!=Role.LEADER&&person.slot.role!=Role.MARKET_TRADER)||state.village(person.visit).isEmpty()||!state.village(person.visit).orElseThrow().legacyKey().dimension().equals(state.village(village).orElseThrow().legacyKey().dimension()))) throw new IllegalArgumentException("Invalid person record"); people.put(id,person); slots.put(person.slot,id); if(person.body!=null)bodies.put(person.body,id);}catch(IllegalArgumentException bad){quarantine(p);}
        }
        beds.load(root.get("beds"));
    }
    /**
     * An absent key gives null; an unparseable value or the NONE id throws, which quarantines the
     * record being read.
     */
    private static UUID optionalId(CompoundTag tag, String key){ if(!tag.contains(key))return null; UUID id=UUID.fromString(tag.getStringOr(key,"")); if(id.equals(BuildingSessionPolicy.NONE))throw new IllegalArgumentException("Invalid UUID"); return id; }
    /**
     * Each reservation is tried on its own; an unparseable village makes the registry read-only,
     * since no village could be blocked in its place.
     */
    private void quarantine(CompoundTag tag){quarantined.add(tag.copy()); try{reservedIds.add(UUID.fromString(tag.getStringOr("id","")));}catch(IllegalArgumentException ignored){} try{reservedVillages.add(UUID.fromString(tag.getStringOr("village","")));}catch(IllegalArgumentException ignored){readOnly=true;}try{UUID body=optionalId(tag,"body");if(body!=null)reservedBodies.add(body);}catch(IllegalArgumentException ignored){}}

    /**
     * Only the registry's own flag returns the raw payload. Records are sorted by id and each
     * starts from its retained tag so unknown fields survive; body and visit are removed when null
     * so stale values do not return. Quarantined records are appended unchanged.
     */
    Tag toNbt(){ if(readOnly)return retained.copy(); CompoundTag root=retained instanceof CompoundTag c?c.copy():new CompoundTag(); root.putInt("schema",1); ListTag list=new ListTag(); people.values().stream().sorted((a,b)->a.id.compareTo(b.id)).forEach(p->{CompoundTag t=p.retained.copy();t.putString("id",p.id.toString());t.putString("village",p.slot.village.toString());t.putString("role",p.slot.role.name());t.putInt("slot",p.slot.index);t.putLong("seed",p.seed);t.putString("name",p.name);t.putInt("x",p.position.getX());t.putInt("y",p.position.getY());t.putInt("z",p.position.getZ());t.putLong("revision",p.revision);t.putLong("generation",p.generation);t.putString("presence",p.presence.name());t.putBoolean("mayor",p.mayor);t.putLong("returnTicks",p.returnTicks);t.putBoolean("arrivalNoted",p.arrivalNoted);if(p.body!=null)t.putString("body",p.body.toString());else t.remove("body");if(p.visit!=null)t.putString("visit",p.visit.toString());else t.remove("visit");list.add(t);}); quarantined.forEach(t->list.add(t.copy())); root.put("records",list);root.put("beds",beds.toNbt());return root; }
    /**
     * lastObserved of -1 means there is no baseline sample; toNbt does not write lastObserved or
     * absentTicks.
     */
    private static final class Person { final UUID id; final Slot slot; UUID body,visit; BlockPos position; long revision,generation,seed,returnTicks,lastObserved=-1,absentTicks; String name; boolean mayor,arrivalNoted; Presence presence=Presence.DORMANT; CompoundTag retained=new CompoundTag();
        /**
         * The seed is the XOR of the id's two halves, so an id always gets the same name.
         * Innkeeper guests get a fixed name by guest index; others get one from the list chosen by
         * the seed's lowest bit.
         */
        Person(UUID id, Slot slot, BlockPos position){this.id=id;this.slot=slot;this.position=position.immutable();seed=id.getMostSignificantBits()^id.getLeastSignificantBits();var names=(seed&1L)!=0?NpcNames.VILLAGE_FEMALE:NpcNames.VILLAGE_MALE;name=slot.role==Role.INNKEEPER&&slot.index>0?List.of("Lutte","Simon","Marius","Raphael").get(slot.index-1):names.get(Math.floorMod(seed>>>1,names.size()));}
        View view(){return new View(id,slot.village,slot.role,slot.index,revision,generation,body,position,seed,name,mayor,presence,returnTicks,visit);}
    }
}
