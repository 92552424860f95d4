/*
 * Keeps, for each trader, a booking of a host village's market day and, for traders from another
 * village, a journey through OUTBOUND, STAY, optional EVENING, RETURNING and HOME. canPlan and
 * mayPlan vet a candidate, book records the booking and sends the traveller off, and observe, fed
 * with loaded clock samples, advances booking and journey clocks and drives phase changes.
 * mayTrade and evening tell the host market what each person may do. Both maps are keyed by
 * person, filled by load and written by toNbt; a failed load makes readOnly true, so queries
 * answer empty or false and observe does nothing.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.util.QuestCalendar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;

/** Persisted traveller bookings and market travel journeys. */
public final class KingdomMarketTravel {
  /**
   * Shared owner used for people, villages, diplomacy, markets, market days and dirty-marking.
   */
  private final LivingKingdomsState state;
  private final Map<UUID, Journey> journeys = new HashMap<>();
  private final Map<UUID, Booking> bookings = new HashMap<>();
  /**
   * Person views whose world bodies left through departure, the start of a return or a lost route;
   * filled by book, observe and recoverLostRoutes, emptied only by takeRetired.
   */
  private final List<KingdomPersonRegistry.View> retired = new ArrayList<>();
  /**
   * Last loaded payload, kept so toNbt can carry unknown keys forward, or return the whole payload
   * untouched when it could not be read.
   */
  private Tag retained = new CompoundTag();
  /**
   * Set once loading fails; nothing in this class clears it again.
   */
  private boolean opaque;

  public enum Phase { OUTBOUND, STAY, EVENING, RETURNING, HOME }
  public record View(UUID person, UUID home, UUID host, UUID visit, UUID route,
      Phase phase, long remaining, boolean paused, boolean late) {}

  KingdomMarketTravel(LivingKingdomsState state) { this.state = state; }

  public boolean readOnly() { return opaque || state.readOnly() || state.people().readOnly(); }
  public Optional<View> journey(UUID person) {
    return readOnly() ? Optional.empty() : Optional.ofNullable(journeys.get(person)).map(Journey::view);
  }
  public List<View> at(UUID host) {
    return readOnly() ? List.of() : journeys.values().stream()
        .filter(j -> j.host.equals(host)).sorted(Comparator.comparing(j -> j.person))
        .map(Journey::view).toList();
  }
  /**
   * Hands out a snapshot and empties the list, so each retired view is delivered once.
   */
  List<KingdomPersonRegistry.View> takeRetired() {
    var result = List.copyOf(retired);
    retired.clear();
    return result;
  }

  /**
   * Only journeys at this host that are not yet HOME, and whose owner and route the predicate
   * reports as permanently gone, are affected; the person must still be visiting this host and
   * endVisit must accept the current revision, otherwise the journey is left as is.
   */
  void recoverLostRoutes(UUID host, BiPredicate<UUID, UUID> permanentlyMissing) {
    if (readOnly() || host == null || permanentlyMissing == null) return;
    for (Journey journey : journeys.values()) {
      if (!journey.host.equals(host) || journey.phase == Phase.HOME
          || !permanentlyMissing.test(journey.owner, journey.route)) continue;
      var person = state.people().person(journey.person).orElse(null);
      if (person == null || !host.equals(person.visit())
          || !state.people().endVisit(person.id(), person.revision(), false)) continue;
      // The route is gone for good: end the visit and send the traveller home.
      if (person.body() != null) retired.add(person);
      journey.phase = Phase.HOME;
      journey.elapsed = 0L;
      journey.last = -1L;
      journey.paused = true;
      // Quotes are invalidated because the traveller no longer counts at this market.
      state.markets().invalidateQuotes();
      state.setDirty();
    }
  }

  /**
   * Also refuses a new person once 81,920 bookings exist; an existing booker may still replan
   * because the entry is replaced, not added.
   */
  boolean canPlan(UUID host, UUID person, long date) {
    if (readOnly() || date < 0L || state.people().person(person).isEmpty()
        || state.village(host).isEmpty()
        || !bookings.containsKey(person) && bookings.size() >= 81_920) return false;
    var p = state.people().person(person).orElseThrow();
    var b = bookings.get(person); var j = journeys.get(person);
    // A previous booking only blocks while its elapsed time is under 6,000 or the new date is not
    // later: a booking for day 10 with elapsed 6000 allows day 11 but never day 10 again. The
    // revision limit leaves headroom for the registry's later revision bumps.
    return (b == null || date > b.date && b.elapsed >= 6_000L)
        && !state.marketDays().booked(person, date)
        && (j == null || j.phase == Phase.HOME) && p.visit() == null
        && (p.presence() == KingdomPersonRegistry.Presence.PRESENT
        || p.presence() == KingdomPersonRegistry.Presence.DORMANT)
        && p.revision() < Long.MAX_VALUE - 3L;
  }

  /**
   * Travel needs a signed trade agreement, or a signed friendship that diplomacy reports as met.
   */
  boolean permits(UUID home, UUID host) {
    if (readOnly() || state.diplomacy().readOnly()) return false;
    return state.diplomacy().between(home, host, KingdomDiplomacy.Type.TRADE)
        .filter(agreement -> agreement.status() == KingdomDiplomacy.Status.SIGNED).isPresent()
        || state.diplomacy().between(home, host, KingdomDiplomacy.Type.FRIENDSHIP)
        .filter(agreement -> agreement.status() == KingdomDiplomacy.Status.SIGNED
            && state.diplomacy().met(agreement)).isPresent();
  }

  /**
   * Picks among active connections joining both villages the lowest owner, then lowest id, so
   * every caller gets the same route.
   */
  Optional<KingdomRouteConnections.Connection> route(UUID home, UUID host,
      List<KingdomRouteConnections.Connection> routes) {
    return routes.stream()
        .filter(connection -> connection.active() && connection.joins(home, host))
        .sorted(Comparator.comparing(KingdomRouteConnections.Connection::owner)
            .thenComparing(KingdomRouteConnections.Connection::id)).findFirst();
  }

  /**
   * Operator precedence makes the tail read: host is the home village, or (agreement permits and a
   * route exists); local traders need neither. The home village must also lie in the host's
   * dimension.
   */
  boolean mayPlan(UUID host, KingdomMarketLedger.TraderPlan plan, long date,
      List<KingdomRouteConnections.Connection> routes) {
    return canPlan(host, plan.person(), date)
        && state.people().person(plan.person())
        .filter(p -> p.village().equals(plan.home()))
        .flatMap(p -> state.village(p.village()))
        .filter(home -> home.legacyKey().dimension()
            .equals(state.village(host).orElseThrow().legacyKey().dimension()))
        .isPresent()
        && (host.equals(plan.home()) || permits(plan.home(), host)
        && route(plan.home(), host, routes).isPresent());
  }

  /** Book and immediately depart an exactly validated market-day selection. */
  void book(UUID host, UUID visit, long date, List<KingdomMarketLedger.TraderPlan> plans,
      List<KingdomRouteConnections.Connection> routes) {
    // Assumes each plan passed mayPlan; a missing person, route or village throws. Putting a new
    // Booking resets its elapsed time to 0.
    for (var plan : plans) {
      bookings.put(plan.person(), new Booking(host, date));
      // Traders at their own village get no journey, and any old one is dropped.
      if (host.equals(plan.home())) { journeys.remove(plan.person()); continue; }
      var p = state.people().person(plan.person()).orElseThrow();
      var route = route(plan.home(), host, routes).orElseThrow();
      var from = state.village(plan.home()).orElseThrow();
      var to = state.village(host).orElseThrow();
      // One date in eight per appearance seed yields a late traveller.
      boolean late = Math.floorMod(p.appearanceSeed() + date, 8L) == 0L;
      // Travel time grows with distance and shrinks with route quality (0..100).
      long duration = Math.max(200L,
          Math.min(4_000L, (long) Math.ceil(
              Math.max(Math.sqrt(from.arrival().distSqr(to.arrival())), route.distance())
                  * 2.0D * (150 - Math.max(0, Math.min(100, route.quality())))
                  / 100.0D)))
          + (late ? 400L : 0L);
      // depart must succeed with the revision just read; failure here means the state changed
      // since validation.
      if (!state.people().depart(p.id(), p.revision(), host))
        throw new IllegalStateException("Validated market departure changed on server thread");
      if (p.body() != null) retired.add(p);
      journeys.put(p.id(), new Journey(p.id(), p.village(), host, visit,
          route.owner(), route.id(), date, duration, late));
    }
    state.setDirty();
  }

  /** Advance every target-host traveller by only one contiguous loaded sample. */
  void observe(UUID host, long clock, long now, boolean confirmed,
      List<KingdomRouteConnections.Connection> routes) {
    if (readOnly() || clock < 0L || now < 0L) return;
    for (var b : bookings.values()) {
      if (!b.host.equals(host)) continue;
      // Only a confirmed sample at most 100 ticks after the last one counts: last 1000, now 1040
      // adds 40; now 1200 adds nothing but restarts sampling. An unconfirmed sample clears last.
      long delta = confirmed && b.last >= 0L && now >= b.last
          && now - b.last <= 100L ? now - b.last : 0L;
      b.last = confirmed ? now : -1L;
      if (delta > 0L && b.elapsed < 6_000L) {
        b.elapsed = Math.min(6_000L, b.elapsed + delta);
        state.setDirty();
      }
    }
    // Journeys at other hosts and finished ones are skipped; a missing person only breaks
    // sampling.
    for (var j : journeys.values()) {
      if (!j.host.equals(host) || j.phase == Phase.HOME) continue;
      var p = state.people().person(j.person).orElse(null);
      if (p == null) { j.last = -1L; continue; }
      if (p.presence() == KingdomPersonRegistry.Presence.DEAD) {
        j.phase = Phase.HOME; j.last = -1L; state.setDirty(); continue;
      }
      var visit = state.markets().visit(host).orElse(null);
      // A day lasts 24000 ticks; evening begins at tick 12000 of the market day.
      boolean evening = clock / QuestCalendar.DAY_TICKS > j.date
          || clock / QuestCalendar.DAY_TICKS == j.date
          && clock % QuestCalendar.DAY_TICKS >= 12_000L;
      boolean current = visit != null && visit.id().equals(j.visit);
      boolean direct = routes.stream().anyMatch(c -> c.owner().equals(j.owner)
          && c.id().equals(j.route) && c.active() && c.joins(j.home, j.host));
      // Without a current agreement, travellers may still head home or leave in the evening.
      boolean agreement = permits(j.home, j.host);
      // Journeys advance only while the market visit they joined is current and their own route
      // still exists and is active. They also need an agreement, a return already under way, or
      // the evening, and may not start before their market date.
      boolean ready = confirmed && current && direct
          && (agreement || j.phase == Phase.RETURNING || evening)
          && clock / QuestCalendar.DAY_TICKS >= j.date;
      // Late travellers with an agreement get a window from tick 12000 to 13000 of their market
      // day in EVENING instead of leaving at once.
      boolean conversation = agreement && evening
          && clock / QuestCalendar.DAY_TICKS == j.date
          && clock % QuestCalendar.DAY_TICKS
              < 13_000L
          && j.late && (j.phase == Phase.STAY || j.phase == Phase.EVENING);
      if (ready && conversation && j.phase == Phase.STAY) { j.phase = Phase.EVENING; state.setDirty(); }
      // Evening may arrive before the traveller reached the stall; it then
      // starts its return directly.
      if (ready && evening && !conversation && j.phase != Phase.RETURNING) {
        if (p.body() != null) {
          retired.add(p);
          state.people().pauseVisit(p.id(), p.generation(), p.body());
        }
        j.phase = Phase.RETURNING; j.elapsed = 0L; j.last = -1L; state.setDirty();
      }
      // After a phase change last is -1, so the changing call never adds time.
      long delta = ready && j.last >= 0L && now >= j.last
          && now - j.last <= 100L ? now - j.last : 0L;
      // paused mirrors !ready and is only written, and the state dirtied, when it changes.
      if (j.paused == ready) { j.paused = !ready; state.setDirty(); }
      j.last = ready ? now : -1L;
      // STAY and EVENING are not timed; only OUTBOUND and RETURNING accumulate.
      if (delta == 0L || j.phase == Phase.STAY || j.phase == Phase.EVENING) continue;
      j.elapsed = Math.min(j.duration, j.elapsed + delta);
      state.setDirty();
      if (j.elapsed != j.duration) continue;
      // If endVisit refuses at the end of RETURNING, the phase stays RETURNING and elapsed
      // restarts at 0, so the return is timed again.
      if (j.phase == Phase.OUTBOUND) j.phase = Phase.STAY;
      else if (j.phase == Phase.RETURNING && state.people().endVisit(p.id(), p.revision(), false))
        j.phase = Phase.HOME;
      j.elapsed = 0L; j.last = -1L;
    }
  }
  /**
   * A person without a journey, or back HOME and trading at home, may trade. A traveller may trade
   * only at its host while in an unpaused STAY, holding a current market slot and visiting that
   * host; EVENING does not qualify.
   */
  boolean mayTrade(UUID host, UUID person, long now) {
    if (readOnly()) return false;
    var j = journeys.get(person);
    return j == null
        || j.phase == Phase.HOME && host.equals(j.home)
        || j.host.equals(host) && j.phase == Phase.STAY && !j.paused
        && state.marketDays().hasCurrentSlot(host, person, now)
        && state.people().person(person).filter(p -> host.equals(p.visit())).isPresent();
  }
  boolean evening(UUID host, UUID person) {
    var j = readOnly() ? null : journeys.get(person);
    return j != null && j.host.equals(host) && j.phase == Phase.EVENING && !j.paused;
  }

  /**
   * Expects empty maps. Any RuntimeException while reading, such as an unparsable UUID, unknown
   * phase or unknown person, clears both maps and makes the instance opaque.
   */
  void load(Tag payload) {
    if (payload == null) return; retained = payload.copy();
    if (!(payload instanceof CompoundTag root) || !(root.get("schema") instanceof IntTag)
        || root.getIntOr("schema", 0) != 1
        || !(root.get("bookings") instanceof ListTag bs) || bs.size() > 81_920
        || !(root.get("journeys") instanceof ListTag rows) || rows.size() > 81_920) {
      opaque = true; return;
    }
    try {
      // Each booking needs a known person and host village, date of at least 0, elapsed in
      // 0..6000, and a unique person.
      for (var value : bs) { if (!(value instanceof CompoundTag tag) || !(tag.get("date") instanceof LongTag)) throw new IllegalArgumentException();
        var person = id(tag, "person"); var host = id(tag, "host"); long date = tag.getLongOr("date", -1L), elapsed = tag.getLongOr("elapsed", -1L);
        var booking = new Booking(host, date); booking.elapsed = elapsed; booking.payload = tag.copy();
        if (date < 0L || !(tag.get("elapsed") instanceof LongTag) || elapsed < 0L || elapsed > 6_000L
            || state.people().person(person).isEmpty() || state.village(host).isEmpty()
            || bookings.putIfAbsent(person, booking) != null) throw new IllegalArgumentException();
      }
      for (var value : rows) { if (!(value instanceof CompoundTag tag) || !(tag.get("duration") instanceof LongTag)
          || !(tag.get("elapsed") instanceof LongTag)) throw new IllegalArgumentException();
        var person = id(tag, "person"); var home = id(tag, "home"); var host = id(tag, "host"); var b = bookings.get(person);
        long date = tag.getLongOr("date", -1L), duration = tag.getLongOr("duration", -1L), elapsed = tag.getLongOr("elapsed", -1L);
        var journey = new Journey(person, home, host, id(tag, "visit"), id(tag, "owner"),
            id(tag, "route"), date, duration, tag.getBooleanOr("late", false));
        // Loaded journeys start paused with no last sample, so the first observe only starts
        // sampling.
        journey.phase = Phase.valueOf(tag.getStringOr("phase", "")); journey.elapsed = elapsed; journey.payload = tag.copy(); journey.paused = true;
        var p = state.people().person(person).orElseThrow();
        // A journey must leave a different village than its host, the person's current home, and
        // match a booking with the same host and date. Unless HOME, the person must still visit
        // the host (the dead excepted), and the host's current market visit must list this person
        // from this home.
        if (home.equals(host) || !home.equals(p.village()) || duration < 200L || duration > 4_400L || elapsed < 0L || elapsed > duration
            || date < 0L || b == null || !b.host.equals(host) || b.date != date || state.village(host).isEmpty()
            || (journey.phase != Phase.HOME && p.presence() != KingdomPersonRegistry.Presence.DEAD && !host.equals(p.visit()))
            || journey.phase != Phase.HOME && state.markets().visit(host).filter(v -> v.id().equals(journey.visit)
                && v.traders().stream().anyMatch(t -> t.person().equals(person) && t.home().equals(home))).isEmpty()
            || journeys.putIfAbsent(person, journey) != null) throw new IllegalArgumentException();
      }
    } catch (RuntimeException malformed) { journeys.clear(); bookings.clear(); opaque = true; }
  }
  /**
   * A missing or malformed string fails UUID parsing and throws; the NONE id is also rejected.
   */
  private static UUID id(CompoundTag tag, String name) {
    var id = UUID.fromString(tag.getStringOr(name, "")); if (id.equals(BuildingSessionPolicy.NONE)) throw new IllegalArgumentException(); return id;
  }
  Tag toNbt() {
    // An opaque instance writes back exactly what it loaded; otherwise unknown top-level keys of
    // the retained compound are kept.
    if (opaque) return retained.copy(); var root = retained instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
    root.putInt("schema", 1);
    // Entries are sorted by person for stable output and start from their loaded payload, so
    // unknown per-entry keys survive.
    var bs = new ListTag(); bookings.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
      var tag = e.getValue().payload.copy(); tag.putString("person", e.getKey().toString()); tag.putString("host", e.getValue().host.toString()); tag.putLong("date", e.getValue().date); tag.putLong("elapsed", e.getValue().elapsed); bs.add(tag);
    }); root.put("bookings", bs);
    var list = new ListTag(); journeys.values().stream().sorted(Comparator.comparing(j -> j.person)).forEach(j -> {
      var tag = j.payload.copy(); tag.putString("person", j.person.toString()); tag.putString("home", j.home.toString()); tag.putString("host", j.host.toString());
      tag.putString("visit", j.visit.toString()); tag.putString("owner", j.owner.toString()); tag.putString("route", j.route.toString());
      tag.putLong("date", j.date); tag.putLong("duration", j.duration); tag.putLong("elapsed", j.elapsed); tag.putString("phase", j.phase.name()); tag.putBoolean("late", j.late); list.add(tag);
    });
    root.put("journeys", list); return root;
  }
  /**
   * last is a runtime sampling mark and is not saved.
   */
  private static final class Booking { final UUID host; final long date; long elapsed, last = -1L; CompoundTag payload = new CompoundTag(); Booking(UUID host, long date){this.host=host;this.date=date;} }
  private static final class Journey {
    final UUID person, home, host, visit, owner, route; final long date, duration; final boolean late; long elapsed, last = -1L; boolean paused = true; Phase phase = Phase.OUTBOUND; CompoundTag payload = new CompoundTag();
    Journey(UUID p,UUID h,UUID host,UUID v,UUID o,UUID r,long date,long dur,boolean late){person=p;home=h;this.host=host;visit=v;owner=o;route=r;this.date=date;duration=dur;this.late=late;}
    /**
     * remaining is 0 outside OUTBOUND and RETURNING, else duration minus elapsed.
     */
    View view(){return new View(person,home,host,visit,route,phase,phase==Phase.STAY||phase==Phase.EVENING||phase==Phase.HOME?0L:duration-elapsed,paused,late);}
  }
}
